/*
 * One handler object per context: uncaughtException writes a single Log.e entry tagged
 * UnCaughtException and then kills its own pid, so it never returns to the failing thread.
 */
package com.talreria.exception

import android.content.Context
import android.os.Process
import android.util.Log

/**
 * The default uncaught-exception handler every screen installs: logs one error report, then ends
 * the process as a crash would, so a dead main thread leaves no frozen screen.
 */
class UnCaughtException(context: Context?) : Thread.UncaughtExceptionHandler {
    /**
     * A null context leaves this null, and the log message then reads "in null".
     */
    private val packageName = context?.packageName

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("UnCaughtException", "Uncaught exception in $packageName on thread ${thread.name}", throwable)
        Process.killProcess(Process.myPid())
    }
}
