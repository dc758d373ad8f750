/*
 * DEFAULT holds this package's own name, com.apptimize.
 */
package com.apptimize;

class LogTags {
    static final String DEFAULT = LogTags.class.getPackage().getName();
}
