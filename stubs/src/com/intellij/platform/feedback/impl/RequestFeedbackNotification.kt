// Stand-in for the IDE host API: the notification that asks for feedback.
package com.intellij.platform.feedback.impl.notification

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

class RequestFeedbackNotification(groupId: String, title: String, content: String) : Notification(groupId, title, content, NotificationType.INFORMATION)
