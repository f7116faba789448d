/*
 * Holds the cloud-to-device messaging permission name as a compile-time string constant.
 */
package com.torlevio.toplionkin.mtc14448;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.taxidriver.permission.C2D_MESSAGE";
    }
}
