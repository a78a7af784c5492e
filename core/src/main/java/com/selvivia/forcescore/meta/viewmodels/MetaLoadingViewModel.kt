package com.selvivia.forcescore.meta.viewmodels

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcesmodels.GameSystem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger

/** The meta screens' tabs; the desktop shows the ones it implements. */
enum class MetaTab { OVERVIEW, FACTIONS, REPORT, SYNERGIES, TIMELINE, TOURNAMENTS, WORLD_MAP }

/**
 * What every meta view model shows besides its data: whether it is loading, the last failure's
 * message, and the thumbnails of the units it lists (keyed by lowercased, trimmed name).
 */
abstract class MetaLoadingViewModel(
    private val gameSystemName: String,
    private val unitThumbnailRepository: UnitThumbnailRepository?,
) : ViewModel() {
    private val running = AtomicInteger()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _thumbnails = MutableStateFlow<Map<String, UnitThumbnail>>(emptyMap())
    val thumbnails: StateFlow<Map<String, UnitThumbnail>> = _thumbnails

    private val jobs = mutableMapOf<String, Job>()

    /** Runs [block], replacing a running load of the same [key]; a failure's message goes to [error]. */
    protected fun load(key: String, block: suspend () -> Unit): Job {
        jobs[key]?.cancel()
        return viewModelScope.coroutineScope.launch {
            _isLoading.value = running.incrementAndGet() > 0
            _error.value = null
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to load meta data"
            } finally {
                _isLoading.value = running.decrementAndGet() > 0
            }
        }.also { jobs[key] = it }
    }

    /** Adds the stored thumbnails of [unitNames]; a thumbnail database failure only leaves them out. */
    protected suspend fun loadThumbnails(unitNames: Collection<String>, gameSystem: String = gameSystemName) {
        val repository = unitThumbnailRepository ?: return
        val gameSystemId = GameSystem.entries.firstOrNull { it.reportedName() == gameSystem }?.name ?: gameSystem
        runCatching { repository.getThumbnails(unitNames, gameSystemId) }.onSuccess { found -> _thumbnails.update { it + found } }
    }
}

/** The last year up to today, as the meta endpoints take it (yyyy-MM-dd). */
internal fun lastYear(): Pair<String, String> = LocalDate.now().let { it.minusYears(1).toString() to it.toString() }
