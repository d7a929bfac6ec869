/*
 * Builds chat messages from three YAML layers: the user's messages.yml in the plugin data folder,
 * a bundled language file, then bundled en_US. Each key is looked up in that order, and the first
 * non-null string wins. Call load before any lookup, or every key reports as missing. Braced
 * placeholders are replaced before & colour codes are translated.
 */
package api.starrinth.instarestock.messages

import java.io.File
import org.bukkit.ChatColor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.java.JavaPlugin

class MessagesManager(private val plugin: JavaPlugin) {

    private var langConfig: YamlConfiguration = YamlConfiguration()
    private var fallbackConfig: YamlConfiguration = YamlConfiguration() // always en_US
    private var overrideConfig: YamlConfiguration = YamlConfiguration() // user's messages.yml

    companion object {
        val SUPPORTED_LANGS = setOf("en_US", "de_DE", "ru_RU", "hi_IN", "tr_TR")
        private const val DEFAULT_PREFIX = "&b[InstaRestock] &f"
        private const val OVERRIDE_FILE = "messages.yml"
    }

    fun load(lang: String = "en_US") {
        // An unsupported code such as "fr_FR" becomes en_US, so langConfig reuses the fallback
        // instance.
        val safeLang = if (lang in SUPPORTED_LANGS) lang else "en_US"

        fallbackConfig = loadBundledLang("en_US")
        langConfig = if (safeLang == "en_US") fallbackConfig else loadBundledLang(safeLang)

        val overrideFile = File(plugin.dataFolder, OVERRIDE_FILE)
        // The false flag keeps an existing file, so the bundled default is copied only on first
        // run and user edits survive reloads.
        if (!overrideFile.exists()) plugin.saveResource(OVERRIDE_FILE, false)
        overrideConfig = YamlConfiguration.loadConfiguration(overrideFile)
    }

    fun get(key: String, vararg replacements: Pair<String, String>): String {
        val prefix = colorize(resolve("prefix") ?: DEFAULT_PREFIX)
        // A missing key returns a red notice without the configured prefix.
        val raw = resolve(key) ?: return colorize("&c[InstaRestock] Missing key: $key")
        return prefix + colorize(applyReplacements(raw, replacements))
    }

    fun getRaw(key: String, vararg replacements: Pair<String, String>): String {
        val raw = resolve(key) ?: return "[InstaRestock] Missing key: $key"
        return colorize(applyReplacements(raw, replacements))
    }

    private fun resolve(key: String): String? {
        return overrideConfig.getString(key)
            ?: langConfig.getString(key)
            ?: fallbackConfig.getString(key)
    }

    private fun applyReplacements(text: String, replacements: Array<out Pair<String, String>>): String {
        var result = text
        for ((placeholder, value) in replacements) {
            // Pairs apply in order, so ("count", "3") turns "{count} left" into "3 left". A value
            // holding a later placeholder is also replaced.
            result = result.replace("{$placeholder}", value)
        }
        return result
    }

    private fun loadBundledLang(code: String): YamlConfiguration {
        // A missing bundled file yields an empty config, so lookups fall through to the next
        // layer.
        val stream = plugin.getResource("langs/$code.yml") ?: return YamlConfiguration()
        return YamlConfiguration.loadConfiguration(stream.reader())
    }

    private fun colorize(text: String): String = ChatColor.translateAlternateColorCodes('&', text)
}

/**
 * Sends the prefixed message from get to this sender.
 */
fun CommandSender.replyMsg(messages: MessagesManager, key: String, vararg replacements: Pair<String, String>) {
    sendMessage(messages.get(key, *replacements))
}
