// Stand-in for the host SDK's core events and their subscriber.
package ai.belmetor.library.core.eventbus.coreeventbus

import ai.belmetor.library.core.eventbus.EventBus
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import io.reactivexport.Consumer

sealed class IBGSdkCoreEvent {
    object NetworkActivated : IBGSdkCoreEvent()

    data class FeaturesFetched(val response: String?) : IBGSdkCoreEvent()

    sealed class Features : IBGSdkCoreEvent() {
        object Updated : Features()
    }
}

object IBGCoreEventSubscriber {
    private val bus = EventBus<IBGSdkCoreEvent>()

    fun subscribe(listener: Consumer<IBGSdkCoreEvent>): IBGDisposable = bus.subscribe(listener).let { IBGDisposable(it::dispose) }

    fun post(event: IBGSdkCoreEvent) = bus.post(event)
}
