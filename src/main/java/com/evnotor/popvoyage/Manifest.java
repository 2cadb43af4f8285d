/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.evnotor.popvoyage;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evnotor.popvoyage.permission.C2D_MESSAGE";
    }
}
