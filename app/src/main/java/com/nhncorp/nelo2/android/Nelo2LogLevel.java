package com.nhncorp.nelo2.android;

/**
 * Log levels, lowest first. A log passes the filter when its level is at or above the filter's.
 */
public enum Nelo2LogLevel {
    DEBUG, INFO, WARN, ERROR, FATAL;

    public boolean isAtLeast(Nelo2LogLevel filter) {
        return filter == null || ordinal() >= filter.ordinal();
    }
}
