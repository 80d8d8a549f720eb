/*
 * Holds this app's cloud-to-device message permission name as a string constant.
 */
package com.renvavia.foreandroidapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renvavia.foreandroidapp.permission.C2D_MESSAGE";
    }
}
