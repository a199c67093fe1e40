/*
 * Forwards info, warning and error messages with the caller's tag to Android's log; only errors
 * can carry a throwable.
 */
package com.pribenex.util

import android.util.Log

/** Thin wrapper over android.util.Log. */
object AppLog {
    fun i(tag: String, msg: String) { Log.i(tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg) }
    fun e(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }
}
