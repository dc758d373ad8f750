/*
 * One shared static integer mode, zero until it is assigned.
 */
package com.apptimize;

class DispatchState {
    static int mode;
}
