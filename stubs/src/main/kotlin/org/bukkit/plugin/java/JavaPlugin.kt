// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.plugin.java

import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.logging.LogRecord
import java.util.logging.Logger

abstract class JavaPlugin : Plugin {
    lateinit var server: Server
        private set
    final override lateinit var dataFolder: File
        private set
    final override lateinit var description: PluginDescriptionFile
        private set
    final override var isEnabled = false
        internal set

    /** One line a record, with its level, on the server's console. */
    final override val logger: Logger by lazy {
        object : Logger(description.name, null) {
            override fun log(record: LogRecord) = server.out("[${record.level}] [$name] ${record.message}")
        }
    }

    internal fun init(server: Server, description: PluginDescriptionFile, dataFolder: File) {
        this.server = server
        this.description = description
        this.dataFolder = dataFolder
    }

    open fun onEnable() {}
    open fun onDisable() {}

    fun getCommand(name: String): PluginCommand? = server.commands[name]

    fun getResource(filename: String): InputStream? = javaClass.classLoader.getResourceAsStream(filename)

    fun saveResource(resourcePath: String, replace: Boolean) {
        val input = getResource(resourcePath)
            ?: throw IllegalArgumentException("The embedded resource '$resourcePath' cannot be found")
        val file = File(dataFolder, resourcePath).apply { parentFile.mkdirs() }
        // An existing file with replace false is skipped silently, unlike Bukkit, which logs a
        // warning that the file already exists.
        if (replace || !file.exists()) input.use { Files.copy(it, file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
    }
}
