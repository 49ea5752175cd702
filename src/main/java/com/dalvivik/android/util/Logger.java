/*
 * Wraps android.util.Log with a fixed tag and minimum level, and passes a message on only when its
 * level is at or above that minimum. Each method pair compares the stored level with one Log
 * constant before calling the matching Log method, with or without a Throwable.
 */
package com.dalvivik.android.util;

import android.util.Log;

public class Logger {

    protected int logLevel;
    protected String tag;

    protected Logger(String tag, int logLevel) {
        this.tag = tag;
        this.logLevel = logLevel;
    }

    /**
     * Returns a new Logger on each call; nothing is cached per tag.
     */
    public static Logger getLogger(String tag, int logLevel) {
        return new Logger(tag, logLevel);
    }

    public void verbose(String msg) {
        if (this.logLevel <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public void verbose(String msg, Throwable tr) {
        if (this.logLevel <= Log.VERBOSE) {
            Log.v(tag, msg, tr);
        }
    }

    public void debug(String msg) {
        // Log.DEBUG is 3 and Log.INFO is 4, so a logger built at INFO skips this branch, while
        // info, warn and error still print.
        if (this.logLevel <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public void debug(String msg, Throwable tr) {
        if (this.logLevel <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    public void info(String msg) {
        if (this.logLevel <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public void info(String msg, Throwable tr) {
        if (this.logLevel <= Log.INFO) {
            Log.i(tag, msg, tr);
        }
    }

    public void warn(String msg) {
        if (this.logLevel <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public void warn(String msg, Throwable tr) {
        if (this.logLevel <= Log.WARN) {
            Log.w(tag, msg, tr);
        }
    }

    public void error(String msg) {
        if (this.logLevel <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public void error(String msg, Throwable tr) {
        if (this.logLevel <= Log.ERROR) {
            Log.e(tag, msg, tr);
        }
    }

}
