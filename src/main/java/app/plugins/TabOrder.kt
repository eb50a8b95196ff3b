package app.plugins

/** The order of the plugin tabs. */
object TabOrder {
    /** [ids] first, then the ids of [current] that [ids] lacks. */
    fun apply(current: List<String>, ids: List<String>): List<String> = ids + current.filterNot { it in ids }

    /** [defaultIds] sorted by their place in [current]; ids it doesn't hold come last. */
    fun order(current: List<String>, defaultIds: List<String>): List<String> =
        defaultIds.sortedBy { id -> current.indexOf(id).takeIf { it >= 0 } ?: Int.MAX_VALUE }

    /** Moves the tab at [from] to [to] within [order]. */
    fun move(current: List<String>, defaultIds: List<String>, from: Int, to: Int): List<String> {
        val moved = order(current, defaultIds).toMutableList()
        moved.add(to, moved.removeAt(from))
        return apply(current, moved)
    }
}
