// Stand-in for the host SDK's thread pools: one single-thread queue per key, so tasks posted under
// one key run one at a time in order.
package ai.belmetor.library.util.threading

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PoolProvider {
    private val executors = ConcurrentHashMap<String, ExecutorService>()

    private fun queue(key: String) = executors.computeIfAbsent(key) {
        Executors.newSingleThreadExecutor { task -> Thread(task, key).apply { isDaemon = true } }
    }

    fun postOrderedIOTask(key: String, task: Runnable) = queue("io-$key").execute(task)

    fun getNetworkingSingleThreadExecutor(key: String): Executor = queue("network-$key")
}
