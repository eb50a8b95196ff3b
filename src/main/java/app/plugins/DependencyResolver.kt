package app.plugins

import ge.devtool.app.plugin.api.PluginDescriptor

/**
 * Resolves plugin enablement through the dependencies declared by the known plugins.
 */
class DependencyResolver(
    private val plugins: List<PluginDescriptor>,
) {

    fun resolveEnabled(
        enabledIds: Set<String>,
        installedIds: Set<String> = emptySet(),
    ): Set<String> {
        // A known id pulls in its known dependencies transitively. An unknown id is kept only when
        // installed, and then without dependencies.
        val out = mutableSetOf<String>()
        for (id in enabledIds) {
            when {
                plugins.find { it.id == id } != null -> addWithDependencies(id, out)
                installedIds.contains(id) -> out += id
            }
        }
        return out
    }

    private fun findPlugin(id: String): PluginDescriptor? = plugins.find { it.id == id }

    fun addWithDependencies(id: String, out: MutableSet<String>) {
        // A false result from add() stops the recursion, which also ends cycles such as A→B→A.
        if (!out.add(id)) return
        findPlugin(id)?.dependencies?.forEach { dep ->
            if (findPlugin(dep) != null) addWithDependencies(dep, out)
        }
    }

    /**
     * Breadth-first search for enabled plugins that depend on id, directly or transitively. id
     * itself is excluded unless a cycle leads back to it.
     */
    fun dependentsOf(id: String, enabledIds: Set<String>): Set<String> {
        val visited = mutableSetOf<String>()
        val queue = ArrayDeque<String>()
        queue.add(id)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            plugins
                .filter { it.dependencies.contains(current) && enabledIds.contains(it.id) }
                .map { it.id }
                .forEach { depId ->
                    if (visited.add(depId)) queue += depId
                }
        }
        return visited
    }
}
