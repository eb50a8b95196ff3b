package app.plugins

import ge.devtool.app.storage.AppLogger

/**
 * Stand-in for the analytics service, which this build does not contact: an event is logged and
 * handed to the in-process [EventBus].
 */
object AnalyticsTracker {
    fun track(event: String, properties: Map<String, String>) {
        AppLogger.d("Analytics", "$event $properties")
        EventBus.emit(BusEvent(event, properties))
    }
}

/** One event on the [EventBus]. */
data class BusEvent(val name: String, val properties: Map<String, String> = emptyMap())
