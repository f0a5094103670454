// Stand-in for the IDE host API: balloon notifications, printed to standard output.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) {
    println("notification [$type] $title: $content")
  }
}
