/*
 * Keeps the settings record in step with a pretty-printed config.json in the plugin's data folder.
 * Until load runs, data holds the defaults, and a missing file is written out from them.
 */
package api.starrinth.instarestock.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import org.bukkit.plugin.java.JavaPlugin
import java.io.File

class PluginConfig(private val plugin: JavaPlugin) {
    private val configFile = File(plugin.dataFolder, "config.json")
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    var data: ConfigData = ConfigData()
        private set

    fun load() {
        if (!configFile.exists()) {
            save()
            return
        }
        try {
            // fromJson returns null for an empty file, so that case also falls back to the
            // defaults.
            data = gson.fromJson(configFile.readText(), ConfigData::class.java) ?: ConfigData()
        } catch (e: JsonSyntaxException) {
            plugin.logger.severe("Could not parse config.json: ${e.message}. Using defaults.")
            data = ConfigData()
        }
    }

    fun save() {
        configFile.writeText(gson.toJson(data))
    }
}
