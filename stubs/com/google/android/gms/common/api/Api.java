// Stand-in for Google Play services' API descriptor (not rebuilt here).
package com.google.android.gms.common.api;

public class Api {
}
