/*
 * Records labeled wall-clock time points, the first being "start" when the logger is created.
 * finish adds a "finish" point and prints the seconds elapsed between each point and the one
 * before it.
 */
package com.cyvodor.cairn.util

class TimeLogger {
    class TimePoint(val label: String) {
        val timeMs = System.currentTimeMillis()
    }

    private val _timePoints = mutableListOf(TimePoint("start"))
    fun getTimePoints(): List<TimePoint> {
        return _timePoints
    }

    fun add(label: String) {
        _timePoints.add(TimePoint(label))
    }

    fun finish() {
        add("finish")
        dumpTimes()
    }

    fun dumpTimes() {
        var prev: Long = 0
        for (tp in _timePoints) {
            // A zero prev marks the first point, which prints only as a header; points at 1000 and
            // 2500 ms print " - 1.5" for the second.
            if (prev == 0L)
                println("=== ${tp.label}")
            else
                println(" - ${(tp.timeMs - prev)/1000.0}: ${tp.label}")
            prev = tp.timeMs
        }
    }
}
