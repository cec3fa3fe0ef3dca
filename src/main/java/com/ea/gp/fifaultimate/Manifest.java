/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.ea.gp.fifaultimate;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ea.fifaultimate_na.permission.C2D_MESSAGE";
    }
}
