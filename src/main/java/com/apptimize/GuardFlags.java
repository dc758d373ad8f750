/*
 * Holds one package-wide static boolean, enabled, which starts false.
 */
package com.apptimize;

class GuardFlags {
    static boolean enabled;
}
