/*
 * Holds one package-wide static boolean, enabled, which starts false.
 */
package com.apptimize;

class FeatureFlags {
    static boolean enabled;
}
