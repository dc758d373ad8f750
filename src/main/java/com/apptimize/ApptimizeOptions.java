/*
 * Holds settings for setup or for a single call, with setters that return the same object so calls
 * can be chained. A null log level leaves the current level unchanged at setup.
 */
package com.apptimize;

public class ApptimizeOptions {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        public String getTag() {
            // Gives the level's first letter; for example, WARNING gives "W".
            return name().substring(0, 1);
        }
    }

    private LogLevel logLevel;
    private String deviceName;

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
