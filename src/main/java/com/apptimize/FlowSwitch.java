/*
 * Holds one package-wide static boolean, active, which starts false.
 */
package com.apptimize;

class FlowSwitch {
    static boolean active;
}
