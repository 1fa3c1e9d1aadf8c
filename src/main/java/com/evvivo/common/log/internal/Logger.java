/*
 * Gates android.util.Log behind one static flag shared by all callers. Every method forwards to
 * the matching Log level only while the flag is set, so nothing is logged until setEnabled(true)
 * is called.
 */
package com.evvivo.common.log.internal;

import android.util.Log;

public class Logger {
    /**
     * Starts false: logging is off by default for the whole process.
     */
    private static boolean enabled = false;

    public static void setEnabled( final boolean enabled ) {
        Logger.enabled = enabled;
    }

    public static void verbose( final String tag, final String msg ) {
        if ( enabled ) {
            Log.v( tag, msg );
        }
    }

    public static void verbose( final String tag, final String msg, final Throwable tr ) {
        if ( enabled ) {
            Log.v( tag, msg, tr );
        }
    }

    public static void debug( final String tag, final String msg ) {
        if ( enabled ) {
            Log.d( tag, msg );
        }
    }

    public static void debug( final String tag, final String msg, final Throwable tr ) {
        if ( enabled ) {
            Log.d( tag, msg, tr );
        }
    }

    public static void info( final String tag, final String msg ) {
        if ( enabled ) {
            Log.i( tag, msg );
        }
    }

    public static void info( final String tag, final String msg, final Throwable tr ) {
        if ( enabled ) {
            Log.i( tag, msg, tr );
        }
    }

    public static void warn( final String tag, final String msg ) {
        if ( enabled ) {
            Log.w( tag, msg );
        }
    }

    public static void warn( final String tag, final String msg, final Throwable tr ) {
        if ( enabled ) {
            Log.w( tag, msg, tr );
        }
    }

    /**
     * Logs the throwable with an empty message string.
     */
    public static void warn( final String tag, final Throwable tr ) {
        if ( enabled ) {
            Log.w( tag, "", tr );
        }
    }

    public static void error( final String tag, final String msg ) {
        if ( enabled ) {
            Log.e( tag, msg );
        }
    }

    public static void error( final String tag, final String msg, final Throwable tr ) {
        if ( enabled ) {
            Log.e( tag, msg, tr );
        }
    }
}
