/*
 * Wraps text in double quotes without escaping; a null comes out as the word null in quotes.
 */
package com.apptimize;

class LogFormat {
    static String quote(String text) {
        return '"' + text + '"';
    }
}
