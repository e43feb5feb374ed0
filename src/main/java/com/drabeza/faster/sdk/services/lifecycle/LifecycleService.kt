/*
 * Tracks whether the app process is in the foreground or background and lets callers suspend until
 * the first lifecycle event arrives. Construction registers with ProcessLifecycleOwner. Each
 * handler stores a state atomically and completes a deferred that getInstance awaits, so state is
 * set once getInstance returns.
 */
package com.drabeza.faster.sdk.services.lifecycle

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner

import com.drabeza.faster.sdk.util.Log

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.experimental.CompletableDeferred

class LifecycleService : LifecycleObserver {

    companion object {
        private var instance: LifecycleService? = null

        suspend fun getInstance() : LifecycleService {
            instance = instance ?: LifecycleService()
            // Every call awaits init(), but once the deferred is completed this returns at once.
            return instance!!.apply { init() }
        }
    }

    /**
     * Holds no value until the first lifecycle event.
     */
    private val stateReference = AtomicReference<LifecycleState>()
    private val initiated: CompletableDeferred<Unit> = CompletableDeferred()

    init {
        // A newly added observer receives the events up to the current lifecycle state, so a
        // running process sees ON_CREATE then ON_START at once.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        Log.config("Service loaded: Lifecycle")
    }

    suspend fun init() {
        initiated.await()
    }

    val state: LifecycleState
        get() = stateReference.get()

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        stateReference.set(LifecycleState.FOREGROUND)
        // complete() on an already completed deferred has no effect, so only the first event
        // releases waiters.
        initiated.complete(Unit)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        stateReference.set(LifecycleState.BACKGROUND)
        initiated.complete(Unit)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // ON_CREATE counts as background until ON_START arrives.
        stateReference.set(LifecycleState.BACKGROUND)
        initiated.complete(Unit)
    }
}
