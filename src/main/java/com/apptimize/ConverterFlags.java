/*
 * A single static flag that starts false.
 */
package com.apptimize;

class ConverterFlags {
    static boolean flag;
}
