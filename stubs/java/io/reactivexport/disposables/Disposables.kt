// Stand-in for the host SDK's repackaged reactive library: subscriptions and their container.
package io.reactivexport.disposables

interface Disposable {
    val isDisposed: Boolean

    fun dispose()
}

/** Once disposed, it disposes anything added to it at once. */
class CompositeDisposable : Disposable {
    private val disposables = mutableListOf<Disposable>()
    override var isDisposed = false
        private set

    @Synchronized
    fun add(disposable: Disposable): Boolean {
        if (isDisposed) disposable.dispose() else disposables.add(disposable)
        return !isDisposed
    }

    @Synchronized
    override fun dispose() {
        isDisposed = true
        disposables.forEach(Disposable::dispose)
        disposables.clear()
    }
}
