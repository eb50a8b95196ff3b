package app.plugins

import java.util.concurrent.Executors

/** Background work queue for stored plugin data. */
object DatabaseWorkers {
    val worker = Worker()

    /** Runs posted blocks one at a time, in order, on a single daemon thread. */
    class Worker {
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "plugin-db-worker").apply { isDaemon = true }
        }

        fun post(block: () -> Unit) {
            executor.execute(block)
        }
    }
}
