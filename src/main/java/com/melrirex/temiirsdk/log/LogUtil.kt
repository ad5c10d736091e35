package com.melrirex.temiirsdk.log

/**
 * Writes the library's log lines to standard output.
 */
class LogUtil {

    companion object {
        @JvmStatic
        fun i(tag: String, msg: String) {
            println("I/$tag: $msg")
        }
    }
}
