package com.dalromex.vcall;

public final class Manifest {
    public static final class permission {
        /**
         * The c2DM permission allows intent dispatching to the app and registration.
         */
        public static final String C2D_MESSAGE="com.dalromex.vcall.permission.C2D_MESSAGE";
    }
}
