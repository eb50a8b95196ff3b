package app.plugins

import ge.devtool.app.storage.AppNotifications
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Keeps the current plugin notification in step with the candidate plugin
 * IDs and the active selection, replacing it whenever either set changes.
 */
class NotificationSync(
	private val onChange: (Set<String>) -> Unit = SelectionHandler::show,
) {
	
	private var selected: Set<String> = emptySet()
	private var pending: Set<String> = emptySet()
	private var notification: PluginNotice? = null
	
	/**
	 * Collects candidate and selected plugin IDs from the flows and syncs the
	 * notification whenever either is emitted.
	 */
	suspend fun collectSelections(
		candidates: Flow<Set<String>>,
		selection: Flow<Set<String>>,
	) {
		combine(candidates, selection) { candidateIds, selectedIds ->
			candidateIds to selectedIds
		}
			.collect { (candidateIds, selectedIds) ->
				applySelection(candidateIds, selectedIds)
			}
	}
	
	fun applySelection(candidateIds: Set<String>, selectedIds: Set<String>) {
		// Candidates count as pending only while nothing is selected.
		val pendingIds = if (selectedIds.isEmpty()) candidateIds else emptySet()
		// Unchanged sets keep the current notification instead of cancelling and re-showing it.
		if (selectedIds == selected && pendingIds == pending) return
		
		notification?.let(AppNotifications::cancel)
		selected = selectedIds
		pending = pendingIds
		
		notification = if (selectedIds.isNotEmpty()) {
			NotificationFactory.create(selectedIds)
		} else {
			// Only the pending notification gets onChange; if create returns null, nothing is
			// shown and notification becomes null.
			NotificationFactory.create(pendingIds, onChange)
		}?.also(AppNotifications::show)
	}
}
