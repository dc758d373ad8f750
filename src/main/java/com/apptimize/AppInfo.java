/*
 * LazyDatabaseProvider implements it, with one instance for each DbType in use.
 */
package com.apptimize;

/**
 * Gives the stores the database that keeps their properties.
 */
interface AppInfo {
    Database getStorage();
}
