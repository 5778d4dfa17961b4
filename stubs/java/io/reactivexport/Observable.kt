// Stand-in for the host SDK's repackaged reactive library: a hot stream that hands each event to
// the consumers subscribed at that moment.
package io.reactivexport

import io.reactivexport.disposables.Disposable
import java.util.concurrent.CopyOnWriteArrayList

fun interface Consumer<T> {
    fun accept(value: T)
}

class Observable<T> {
    private val consumers = CopyOnWriteArrayList<Consumer<T>>()

    fun subscribe(consumer: Consumer<T>): Disposable {
        consumers.add(consumer)
        return object : Disposable {
            override var isDisposed = false

            override fun dispose() {
                isDisposed = true
                consumers.remove(consumer)
            }
        }
    }

    fun onNext(value: T) = consumers.forEach { it.accept(value) }
}
