// Stand-in for Google Play services' connection result (not rebuilt here).
package com.google.android.gms.common;

/**
 * Empty here: no error code or resolution, unlike the real class.
 */
public class ConnectionResult {
}
