/*
 * Profiles a repeated sequence of steps. Index 0 starts each pass, and the first pass only records
 * labels. Each later pass adds the time since the previous call into the slot for that index.
 */
package com.cyvodor.cairn.util

class LoopLogger {

    val labels = mutableListOf<String>()
    var loopNumber = -1
    var timing: List<TimePoint>? = null
    var prevIndex = -1
    var prevTime = 0L

    fun add(index: Int, label: String) {

        if (index == 0) {
            ++loopNumber
            if (loopNumber == 1) {
                timing = labels.map { TimePoint(it) }
            }
        }

        if (loopNumber == 0) {
            labels.add(label)
        } else {
            if (index > 0) {
                val now = System.currentTimeMillis()
                // The index must be within the labels recorded in the first pass, and slot 0 never
                // accumulates time.
                timing?.get(index)?.apply {
                    time += now - prevTime
                }
            }
            prevTime = System.currentTimeMillis()
        }
    }

    fun dump() {
        timing?.forEach {
            println(" - ${it.time} : ${it.label}")
        }
    }

    class TimePoint(var label: String = "") {
        var time: Long = 0
    }
}
