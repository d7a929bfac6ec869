/*
 * Sets up the plugin when it is enabled. It publishes the singleton, loads the config, loads
 * messages in the config's language, creates the persistent-data key, and hooks up one command
 * handler and two listeners. Metrics and an update check start only if the config turns them on.
 * The update check fetches on a background thread and hands the version string back to the main
 * thread, where a notice is logged if it differs from the running version.
 */
package api.starrinth.instarestock

import api.starrinth.instarestock.commands.CommandHandler
import api.starrinth.instarestock.config.PluginConfig
import api.starrinth.instarestock.listeners.PlayerJoinListener
import api.starrinth.instarestock.listeners.VillagerEventListener
import api.starrinth.instarestock.messages.MessagesManager

import com.google.gson.JsonParser

import org.bstats.bukkit.Metrics

import java.net.HttpURLConnection
import java.net.URL

import org.bukkit.NamespacedKey
import org.bukkit.plugin.java.JavaPlugin

class InstaRestock : JavaPlugin() {
    companion object {
        lateinit var instance: InstaRestock
            private set
    }

    lateinit var pluginConfig: PluginConfig
        private set
    lateinit var messages: MessagesManager
        private set
    lateinit var tradeKey: NamespacedKey
        private set

    override fun onEnable() {
        // Assigned first so that objects built below can already reach the plugin through the
        // companion.
        instance = this
        dataFolder.mkdirs()
        pluginConfig = PluginConfig(this).also { it.load() }
        // Must follow the config load, because the language code is read from the loaded config
        // data.
        messages = MessagesManager(this).also { it.load(pluginConfig.data.lang) }
        tradeKey = NamespacedKey(this, "instant_restock")

        // One handler serves as both executor and tab completer
        val commandHandler = CommandHandler(this)
        // Bukkit returns null for a command the plugin does not declare, so in that case no
        // handler is attached and nothing fails.
        getCommand("instantrestock")?.let { cmd ->
            cmd.setExecutor(commandHandler)
            cmd.setTabCompleter(commandHandler)
        }

        server.pluginManager.registerEvents(VillagerEventListener(this), this)
        server.pluginManager.registerEvents(PlayerJoinListener(this), this)

        if (pluginConfig.data.allowMetrics) Metrics(this, 16589)
        if (pluginConfig.data.checkUpdate) checkForUpdates { latest ->
            if (latest != description.version) {
                logger.info(messages.getRaw("update-available"))
                logger.info("https://modrinth.com/plugin/instarestock")
            }
        }

        logger.info("InstaRestock enabled.")
    }

    override fun onDisable() {
        logger.info("InstaRestock disabled.")
    }

    // Fetches the latest version off the main thread; failures are ignored, the callback runs on the main thread
    internal fun checkForUpdates(callback: (String) -> Unit) {
        server.scheduler.runTaskAsynchronously(this, Runnable {
            var conn: HttpURLConnection? = null
            try {
                // A system property can replace the default endpoint. Both timeouts bound a
                // stalled request to a few seconds.
                conn = URL(System.getProperty("instarestock.updateUrl", "https://api.modrinth.com/v2/project/instarestock/version?limit=1")).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                conn.setRequestProperty("User-Agent", "InstaRestock/${description.version}")
                // On a non-200 status, a parse error or an empty array, the callback is simply
                // never invoked. The finally block still disconnects.
                if (conn.responseCode != 200) return@Runnable
                val json = JsonParser.parseString(conn.inputStream.bufferedReader().use { it.readText() }).asJsonArray
                if (json.size() == 0) return@Runnable
                // Reads only the first array element, taking its version_number field as the
                // latest version.
                val latest = json[0].asJsonObject.get("version_number").asString
                server.scheduler.runTask(this, Runnable { callback(latest) })
            } catch (_: Exception) {} finally { conn?.disconnect() }
        })
    }
}
