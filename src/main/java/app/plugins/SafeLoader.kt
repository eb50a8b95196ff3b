/*
 * Wraps plugin-loading steps so that one failing item or block is logged and skipped instead of
 * failing the whole load. VirtualMachineError and CancellationException still propagate through
 * rethrowIfFatal.
 */
package app.plugins

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException

internal object SafeLoader {
    /**
     * This caps failures, not items. After 64 throws the loop stops, even if the iterator has
     * more.
     */
    private const val MAX_SKIPPED_PLUGINS_PER_LOAD = 64

    /**
     * 遍历一个 [kotlin.collections.Iterator]，跳过单个项抛异常的情况而不是让整组失败。
     * 把每个成功解析并传递给 [onResolved] 后返回的项收集成 List。单个项上 VirtualMachineError 和 CancellationException
     * 会被 rethrow（不应吞掉），其它 Throwable 会触发单项跳过并记日志。
     */
    fun <T : Any> collectSafely(
        iterator: Iterator<T>,
        tag: String,
        onResolved: (T) -> Unit,
    ): List<T> {
        val results = ArrayList<T>()
        var skipped = 0
        while (skipped < MAX_SKIPPED_PLUGINS_PER_LOAD) {
            try {
                // hasNext and next run inside the try, so a throw from the iterator itself counts
                // as a skip, just like one from onResolved.
                if (!iterator.hasNext()) break
                val item = iterator.next()
                onResolved(item)
                // An item is added only after onResolved returns, so an item whose callback throws
                // is left out.
                results.add(item)
            } catch (e: Throwable) {
                e.rethrowIfFatal()
                skipped += 1
                AppLogger.e(tag, "skipped a plugin that failed to load", e)
            }
        }
        if (skipped >= MAX_SKIPPED_PLUGINS_PER_LOAD) {
            AppLogger.e(tag, "stopped loading plugins after $skipped failures")
        }
        return results
    }

    /** Runs [block]; a non-fatal throw is logged as "[label] failed" and gives null. */
    fun <T> guard(tag: String, label: String, block: () -> T): T? =
        try {
            block()
        } catch (e: Throwable) {
            e.rethrowIfFatal()
            AppLogger.e(tag, "$label failed", e)
            null
        }

    fun Throwable.rethrowIfFatal() {
        // On the JVM, Kotlin's CancellationException is an alias of this java.util.concurrent
        // class, so coroutine cancellation is rethrown too.
        if (this is VirtualMachineError || this is CancellationException) throw this
    }
}
