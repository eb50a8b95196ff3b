/*
 * Checks a descriptor's declared capabilities defensively: fatal errors still propagate through
 * SafeLoader, and any other failure reads as false.
 */
package app.plugins

import ge.devtool.app.plugin.api.PluginCapability
import ge.devtool.app.plugin.api.PluginDescriptor

/**
 * 查询插件描述符是否声明了 capability；读取失败时判为 false（致命错误除外）。
 */
internal fun hasCapability(descriptor: PluginDescriptor, capability: PluginCapability): Boolean =
    try {
        descriptor.capabilities.contains(capability)
    } catch (e: Throwable) {
        with(SafeLoader) { e.rethrowIfFatal() }
        false
    }
