package com.fenvotix.radiogranada;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * This file is generated from the app manifest, so change the permission there; hand edits
     * here are lost on rebuild.
     */
    public static final class permission {
        /**
         * Permission to receive Google Cloud Messaging. This prevents other
         * Android applications from registering and receiving the Android
         * application's messages. The permission name contains the Android
         * application's package name to ensure that it's unique.
         */
        public static final String C2D_MESSAGE = "com.fenvotix.radiogranada.activities.permission.C2D_MESSAGE";
    }
}
