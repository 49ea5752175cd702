package com.dalvivik.android.doorbl;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from the app package, used to protect cloud messages addressed to
         * this app.
         */
        public static final String C2D_MESSAGE="com.dalvivik.android.doorbl.permission.C2D_MESSAGE";
    }
}
