/*
 * Names each database file from its constant: MAIN gives store_main.db and SECONDARY gives
 * store_secondary.db.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The databases the library keeps: the main one and the secondary one beside it.
 */
enum DbType {
    MAIN,
    SECONDARY;

    String getFileName() {
        return "store_" + name().toLowerCase(Locale.US) + ".db";
    }
}
