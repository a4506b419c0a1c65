/*
 * Writes debug lines through Timber and prefixes each with the names of the calling methods, read
 * from the current thread's stack trace. logWithCairnIds appends the pre-start and active cairn
 * IDs to the message and passes an extra depth of one, so its own frame is skipped. formatTime
 * renders epoch milliseconds as a date-time string.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.util.cyvoDor

import java.text.SimpleDateFormat
import java.util.Calendar

import timber.log.Timber

class DebugLogger {

    companion object {

        fun logWithCairnIds(data: String, context: Context) {

            val preStartCairnId = PreStartCairnManager.preStartCairn.cairnID
            val activeCairn = context.cyvoDor.activeCairn
            // Logs "None" when there is no active cairn.
            val activeCairnId = activeCairn?.cairnID ?: "None"

            log("$data (p=$preStartCairnId, a=$activeCairnId)", context, 1)
        }

        fun log(data: String, context: Context, extraStackSize: Int = 0) {

            var callerMethod = "Unknown"

            try {

                val stackTrace = Thread.currentThread().stackTrace

                val stackMethods = stackTrace.map { it.methodName }

                // Takes the method name at index 3 + extraStackSize as the caller. If one more
                // frame exists, it prefixes that name, giving "outer > inner". With extraStackSize
                // 1, indexes 4 and 5 are read.
                callerMethod = if (stackMethods.size > (3 + extraStackSize))
                    stackMethods[3 + extraStackSize]

                else
                    "Unknown"

                if (stackMethods.size > (4 + extraStackSize)) {

                    callerMethod = "${stackMethods[4 + extraStackSize]} > $callerMethod"
                }

            } catch (e: Exception) {

                // If reading the stack fails, the caller stays "Unknown" and the message is still
                // logged.
                println("error getting stack trace: $e")
            }

            Timber.d("$callerMethod: $data")
        }

        fun formatTime(millis: Long): String {

            // Uses the default locale's date-time style and the default time zone.
            val format = SimpleDateFormat.getDateTimeInstance()
            val date = Calendar.getInstance()
            date.timeInMillis = millis

            return format.format(date.time)
        }
    }
}
