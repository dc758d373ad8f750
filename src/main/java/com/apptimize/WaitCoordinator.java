/*
 * One-method interface: signal takes no arguments and returns nothing.
 */
package com.apptimize;

interface WaitCoordinator {
    void signal();
}
