/*
 * Reports whether the build's fixed edition constant is PRO.
 */
package com.privavia.msafe;

public class AppFlavor {
    private static final Edition edition = Edition.PRO;

    public static boolean isPro() {
        return Edition.PRO.equals(edition);

    }
}
