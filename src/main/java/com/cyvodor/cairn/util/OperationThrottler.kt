/*
 * Allows at most maxOperations granted calls within any perMiliseconds span. It keeps the times of
 * granted calls oldest first, and refused calls are not recorded. maxOperations must be at least
 * 1, otherwise reading the oldest entry of the empty queue throws.
 */
package com.cyvodor.cairn.util

import java.util.ArrayDeque
import java.util.Date

class OperationThrottler(val maxOperations: Int, val perMiliseconds: Long) {
  val operationTimes = ArrayDeque<Date>()

  fun okToOperate(): Boolean {
    if (operationTimes.size < maxOperations) {
      operationTimes.add(Date())
      return true
    }

    val oldestRecordedOperation = operationTimes.first
    if (Date().time - oldestRecordedOperation.time > perMiliseconds) {
      operationTimes.remove()
      operationTimes.add(Date())
      return true
    }
    return false
  }
}
