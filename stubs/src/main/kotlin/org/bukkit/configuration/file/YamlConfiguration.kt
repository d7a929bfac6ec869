// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.configuration.file

import org.yaml.snakeyaml.Yaml
import java.io.File
import java.io.Reader

/** Flat keys only, read and written with SnakeYAML. */
class YamlConfiguration {
    private val values = mutableMapOf<String, Any?>()
    private val defaults = mutableMapOf<String, Any?>()
    private val options = YamlConfigurationOptions()

    fun getString(path: String) = (values[path] ?: defaults[path])?.toString()
    fun getBoolean(path: String, def: Boolean) = values[path] as? Boolean ?: def
    fun isSet(path: String) = path in values
    fun options() = options

    fun addDefault(path: String, value: Any?) {
        defaults[path] = value
    }

    fun save(file: File) {
        val header = options.header?.lines()?.joinToString("") { "# $it\n" }.orEmpty()
        file.parentFile.mkdirs()
        file.writeText(header + Yaml().dumpAsMap(if (options.copyDefaults) defaults + values else values))
    }

    companion object {
        @JvmStatic
        fun loadConfiguration(file: File) =
            if (file.exists()) file.reader().use(::loadConfiguration) else YamlConfiguration()

        @JvmStatic
        fun loadConfiguration(reader: Reader) = YamlConfiguration().apply {
            // Malformed YAML throws here, unlike Bukkit, which logs the error and returns an empty
            // configuration.
            Yaml().load<Map<String, Any?>>(reader)?.let(values::putAll)
        }
    }
}

class YamlConfigurationOptions {
    var header: String? = null
        private set
    var copyDefaults = false
        private set

    fun header(value: String) = apply { header = value }
    fun copyDefaults(value: Boolean) = apply { copyDefaults = value }
}
