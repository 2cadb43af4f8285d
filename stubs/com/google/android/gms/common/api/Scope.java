// Stand-in for Google Play services' OAuth scope (not rebuilt here).
package com.google.android.gms.common.api;

/**
 * Carries no scope string, unlike the real Scope built from one.
 */
public class Scope {
}
