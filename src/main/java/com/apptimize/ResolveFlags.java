/*
 * Holds one static flag, false until assigned.
 */
package com.apptimize;

class ResolveFlags {
    static boolean strict;
}
