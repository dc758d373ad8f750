/*
 * A single kind of resolver, STANDARD, with no data of its own.
 */
package com.apptimize;

enum ResolverType {
    STANDARD
}
