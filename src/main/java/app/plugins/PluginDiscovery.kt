/*
 * Discovers plugin descriptors under a generation counter so that a stale pass can be dropped. A
 * caller takes a token from nextGeneration and passes it to discover. discover holds the
 * PluginRepository monitor for the whole pass, collects classpath descriptors through
 * ServiceLoader and SafeLoader, and resolves external ones from the classpath ids. It then checks
 * the token again before wrapping both lists in a PluginLoadResult. For example, if a caller holds
 * token 3 and another nextGeneration call moves the counter to 4 before either check, discover
 * returns null.
 */
package app.plugins

import ge.devtool.app.plugin.api.PluginDescriptor
import ge.devtool.app.storage.AppLogger
import java.util.ServiceLoader
import java.util.concurrent.atomic.AtomicLong

object PluginDiscovery {
    private const val TAG = "PluginDiscovery"

    private val generation = AtomicLong(0L)

    fun nextGeneration(): Long = generation.incrementAndGet()

    fun currentGeneration(): Long = generation.get()

    /**
     * 发现当前可加载的插件描述。
     *
     * [generation] 检查：调用方先拿一个 [nextGeneration] 快照，若 [generation] 已变，内部返回 null。
     *
     * [enabledResolver] 根据 classpath 插件 id 解析外部插件。
     * [onStale] 在第二次检查发现 generation 已变时调用。
     */
    fun discover(
        expectedGeneration: Long,
        enabledResolver: (Set<String>) -> List<PluginDescriptor> = { descriptorIds ->
            resolveEnabledPlugins(descriptorIds)
        },
        onStale: () -> Unit = { PluginRepository.invalidate() },
    ): PluginLoadResult? {
        // Synchronizing on PluginRepository serializes discovery with any other block locked on
        // that same object.
        synchronized(PluginRepository) {
            // 检查点：generation 是否已变。
            if (expectedGeneration != generation.get()) return null

            // 发现 classpath plugin（Java 服务发现）
            val classpathPlugins = SafeLoader.collectSafely(
                iterator = ServiceLoader.load(PluginDescriptor::class.java).iterator(),
                tag = TAG,
            ) { descriptor ->
                AppLogger.d(TAG, "found classpath plugin: ${descriptor.id} v${descriptor.version}")
            }

            val classpathIds = classpathPlugins.map { it.id }.toSet()
            val externalPlugins = enabledResolver(classpathIds)

            // 二次检查：解析外部插件后再验证一次 generation。
            if (expectedGeneration != generation.get()) {
                // Only this second check calls onStale. The first check returns null without it,
                // because nothing has been resolved yet at that point.
                onStale()
                return null
            }

            return PluginLoadResult(
                classpathPlugins = classpathPlugins,
                externalPlugins = externalPlugins,
                generation = expectedGeneration,
            )
        }
    }

    private fun resolveEnabledPlugins(descriptorIds: Set<String>): List<PluginDescriptor> =
        PluginRepository.resolveEnabled(true, descriptorIds)
}
