/*
 * Turns a binary class name into its source form; for example, "a.Outer$Inner" becomes
 * "a.Outer.Inner".
 */
package com.apptimize;

class ClassNameFormatter {
    /** The class name as written in source: nested classes joined with a dot. */
    static String format(String className) {
        return className.replace('$', '.');
    }
}
