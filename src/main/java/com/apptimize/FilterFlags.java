/*
 * Holds one package-wide static int, guard, which starts at 0.
 */
package com.apptimize;

class FilterFlags {
    static int guard;
}
