package com.intellij.kubernetes.util

/** The state of a watched value: loading and its end, or a failure. Only these four may leave the backend. */
sealed interface StateValueStatusEvent {
  data object Loading : StateValueStatusEvent
  data object LoadingStarted : StateValueStatusEvent
  data object LoadingEnded : StateValueStatusEvent
  data class Failed(val message: String) : StateValueStatusEvent
  data class ListFlatValueChanged(val value: List<Any?>) : StateValueStatusEvent
  data class Value(val value: Any?) : StateValueStatusEvent
}

/** What happens to a watch; the events that carry an exception or a value have copies that can be sent. */
sealed interface WatchStatusChangedEvent

data object WatchStartedEvent : WatchStatusChangedEvent
data object WatchStoppedEvent : WatchStatusChangedEvent
data object WatchStartFailed : WatchStatusChangedEvent
data object DefaultStopState : WatchStatusChangedEvent
data object DefaultManualUpdateStatusChangedState : WatchStatusChangedEvent
data object ValueClearedEvent : WatchStatusChangedEvent

/**
 * Not a data class: two instances are equal only if they are the same object.
 */
class WatchStoppedWithException(val exception: Throwable) : WatchStatusChangedEvent {
  /**
   * The exception's message, else its class's simple name.
   */
  val message: String get() = exception.message ?: exception.javaClass.simpleName
}

/**
 * Not a data class either: equality is identity.
 */
class ManualUpdateFailedEvent(val exception: Throwable) : WatchStatusChangedEvent {
  val message: String get() = exception.message ?: exception.javaClass.simpleName
}

/**
 * A data class: events with equal values compare equal.
 */
data class ValueManuallyChangedEvent(val newValue: Any?) : WatchStatusChangedEvent

data class WatchStoppedForSend(val message: String) : WatchStatusChangedEvent
data class ManualUpdateFailedForSend(val message: String) : WatchStatusChangedEvent
data class ValueManuallyChangedEventForSend(val newValue: Any?) : WatchStatusChangedEvent
