// Stand-in for the host SDK's event buses: each delivers a posted event to its current subscribers
// on the posting thread.
package ai.belmetor.library.core.eventbus

import ai.belmetor.library.BelmetorState
import io.reactivexport.Consumer
import io.reactivexport.Observable
import io.reactivexport.disposables.Disposable

open class EventBus<T> {
    private val observable = Observable<T>()

    fun getEventObservable(): Observable<T> = observable

    fun subscribe(consumer: Consumer<T>): Disposable = observable.subscribe(consumer)

    fun post(event: T) = observable.onNext(event)
}

class InstabugStateEventBus private constructor() : EventBus<BelmetorState>() {
    companion object {
        private val instance = InstabugStateEventBus()

        @JvmStatic
        fun getInstance() = instance
    }
}

data class NDKSessionCrashedEvent(val sessionId: String, val sessionDuration: Long)

class OnSessionCrashedEventBus private constructor() : EventBus<NDKSessionCrashedEvent>() {
    companion object {
        private val instance = OnSessionCrashedEventBus()

        @JvmStatic
        fun getInstance() = instance
    }
}
