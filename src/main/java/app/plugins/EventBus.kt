package app.plugins

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide event bus. Buffered with DROP_OLDEST so slow collectors
 * never block publishers.
 */
object EventBus {
    private val mutableEvents = MutableSharedFlow<BusEvent>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val events: SharedFlow<BusEvent> = mutableEvents.asSharedFlow()

    fun emit(event: BusEvent) {
        // Never suspends; with no subscribers the event is dropped, since replay is 0.
        mutableEvents.tryEmit(event)
    }
}
