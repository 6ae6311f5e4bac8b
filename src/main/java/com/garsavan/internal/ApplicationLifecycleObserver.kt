/*
 * Forwards an androidx Lifecycle's callbacks to optional handler properties, with extra pause
 * listeners run after the pause handler. Construction registers the observer through a coroutine
 * on the main dispatcher, so callbacks begin only once that coroutine runs in the given scope.
 */
package com.garsavan.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.garsavan.ads.coroutines.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

internal class ApplicationLifecycleObserver(
    scope: CoroutineScope,
    lifecycle: Lifecycle
) : DefaultLifecycleObserver {

    /**
     * An unset handler makes its event a no-op; any handler can be replaced at any time.
     */
    var onCreateEvent: ((LifecycleOwner) -> Unit)? = null
    var onStartEvent: ((LifecycleOwner) -> Unit)? = null
    var onResumeEvent: ((LifecycleOwner) -> Unit)? = null
    var onPauseEvent: ((LifecycleOwner) -> Unit)? = null
    var onStopEvent: ((LifecycleOwner) -> Unit)? = null
    var onDestroyEvent: ((LifecycleOwner) -> Unit)? = null

    // Thread-safe: listeners may be added from any thread while onPause iterates on the main thread.
    private val onPauseListeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        // Lifecycle observers must be registered on the main thread
        scope.launch(DispatcherProvider().main) {
            // addObserver replays events up to the lifecycle's current state, so handlers assigned
            // before this runs also see those catch-up events.
            lifecycle.addObserver(this@ApplicationLifecycleObserver)
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        onCreateEvent?.invoke(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        onStartEvent?.invoke(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        onResumeEvent?.invoke(owner)
    }

    /**
     * Adds a listener called on every pause, after [onPauseEvent].
     */
    fun addOnPauseListener(listener: () -> Unit) {
        // Duplicates are kept, so adding the same listener twice runs it twice per pause.
        onPauseListeners.add(listener)
    }

    override fun onPause(owner: LifecycleOwner) {
        onPauseEvent?.invoke(owner)
        // Listeners run in the order they were added, over a snapshot, so one added during this
        // loop first runs on the next pause.
        onPauseListeners.forEach { it() }
    }

    override fun onStop(owner: LifecycleOwner) {
        onStopEvent?.invoke(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        onDestroyEvent?.invoke(owner)
    }

}
