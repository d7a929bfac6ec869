// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

class BukkitTask

class BukkitScheduler {
    private val mainThreadTasks = ConcurrentLinkedQueue<Runnable>()
    private val workers = mutableListOf<Thread>()

    fun runTask(plugin: Plugin, task: Runnable): BukkitTask {
        mainThreadTasks += task
        return BukkitTask()
    }

    fun runTaskAsynchronously(plugin: Plugin, task: Runnable): BukkitTask {
        workers += thread { task.run() }
        return BukkitTask()
    }

    /** Awaits the asynchronous tasks, a few seconds at most, and runs the main thread's until none is left. */
    internal fun drain() {
        while (workers.isNotEmpty() || mainThreadTasks.isNotEmpty()) {
            workers.onEach { it.join(5000) }.clear()
            while (true) (mainThreadTasks.poll() ?: break).run()
        }
    }
}
