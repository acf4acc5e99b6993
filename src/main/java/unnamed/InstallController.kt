/*
 * Keeps three UI preferences in a private SharedPreferences file named "install" and mirrors them
 * in a StateFlow. The flow starts from the stored enum names, or from defaults when none are
 * stored. Each setter writes the new name to disk and then replaces the flow value.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The saved filter mode, sort order and naming rule, kept in SharedPreferences. */
class InstallController(context: Context) {

    data class Prefs(val filterMode: FilterMode, val sortOrder: SortOrder, val namingRule: AppSource)

    private val prefs = context.getSharedPreferences("install", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(
        Prefs(
            FilterMode.valueOf(prefs.getString(FILTER, null) ?: FilterMode.ALL_APPS.name),
            SortOrder.valueOf(prefs.getString(SORT, null) ?: SortOrder.NAME_ASC.name),
            AppSource.valueOf(prefs.getString(NAMING_RULE, null) ?: AppSource.LABEL.name),
        )
    )
    val preferences: StateFlow<Prefs> = state.asStateFlow()

    suspend fun setNamingRule(rule: AppSource) = save(NAMING_RULE, rule) { it.copy(namingRule = rule) }

    suspend fun setSortOrder(order: SortOrder) = save(SORT, order) { it.copy(sortOrder = order) }

    suspend fun setFilterMode(mode: FilterMode) = save(FILTER, mode) { it.copy(filterMode = mode) }

    private fun save(key: String, value: Enum<*>, change: (Prefs) -> Prefs) {
        // apply() writes asynchronously, while the flow updates at once, so observers can see a
        // value before it reaches disk.
        prefs.edit().putString(key, value.name).apply()
        state.value = change(state.value)
    }

    private companion object {
        const val FILTER = "filter_mode"
        const val SORT = "sort_order"
        const val NAMING_RULE = "naming_rule"
    }
}
