// Stand-in for the host SDK's own subscriptions and their container.
package ai.belmetor.library.core.eventbus.eventpublisher

import java.util.concurrent.CopyOnWriteArrayList

fun interface IBGDisposable {
    fun dispose()
}

class IBGCompositeDisposable {
    private val disposables = CopyOnWriteArrayList<IBGDisposable>()

    fun add(disposable: IBGDisposable) {
        disposables.add(disposable)
    }

    fun dispose() {
        disposables.forEach(IBGDisposable::dispose)
        disposables.clear()
    }
}
