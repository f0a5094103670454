// Stand-in for the IDE host API: a usage event with one value; there is no statistics server, so it is only logged.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

open class EventId1<T>(val groupId: String, val eventId: String) {
  open fun log(project: Project?, value: T) {
    Logger.getInstance("#statistics").info("usage $groupId.$eventId: $value")
  }
}
