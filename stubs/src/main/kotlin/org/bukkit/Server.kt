// Stand-in for the Minecraft server and the Bukkit API (not served here): only the members that are called.
package org.bukkit

import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.AbstractVillager
import org.bukkit.entity.Player
import org.bukkit.entity.Villager
import org.bukkit.entity.WanderingTrader
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.inventory.MerchantRecipe
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.URLClassLoader

object Bukkit {
    @JvmStatic lateinit var server: Server
    @JvmStatic val scheduler get() = server.scheduler
    @JvmStatic val onlinePlayers get() = server.onlinePlayers
    /**
     * Fixed at false here, while Bukkit reports the server's online-mode setting.
     */
    @JvmStatic val onlineMode = false
    @JvmStatic val version = "stand-in"
    @JvmStatic val name = "Stand-in"
}

object ChatColor {
    /**
     * Unlike Bukkit, which also lower-cases the code character after each replaced one, this stub
     * keeps that character's case.
     */
    @JvmStatic
    fun translateAlternateColorCodes(altColorChar: Char, text: String) =
        text.replace(Regex(Regex.escape("$altColorChar") + "(?=[0-9a-fk-orx])", RegexOption.IGNORE_CASE), "§")
}

data class NamespacedKey(val namespace: String, val key: String) {
    /**
     * Bukkit also lower-cases the key and throws IllegalArgumentException when it holds characters
     * other than lower-case letters, digits and / . _ -; this stub keeps the key as given.
     */
    constructor(plugin: Plugin, key: String) : this(plugin.description.name.lowercase(), key)
}

/** The console server: loads plug-ins into [dir]/plugins/<name> and runs console lines. */
class Server(private val dir: File, val out: (String) -> Unit = ::println) {
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()
    val commands = mutableMapOf<String, PluginCommand>()
    val entities = mutableListOf<AbstractVillager>()
    private val players = mutableMapOf<String, Player>()
    val onlinePlayers: Collection<Player> get() = players.values
    private val plugins = mutableListOf<JavaPlugin>()
    private val console = object : CommandSender {
        override fun sendMessage(message: String) = out(message)
        override fun hasPermission(name: String) = true
    }

    init {
        Bukkit.server = this
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds. */
    fun load(loader: ClassLoader) {
        val yml: Map<String, Any> = loader.getResourceAsStream("plugin.yml").use { Yaml().load(it) }
        val plugin = loader.loadClass(yml["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        val description = PluginDescriptionFile(yml["name"] as String, yml["version"].toString())
        plugin.init(this, description, File(dir, "plugins/${description.name}"))
        (yml["commands"] as Map<*, *>?)?.keys?.forEach { commands["$it"] = PluginCommand("$it") }
        plugins += plugin
        plugin.isEnabled = true
        plugin.onEnable()
        scheduler.drain()
    }

    /** Runs one console line to its end; false once the server has stopped. */
    fun run(line: String): Boolean {
        val words = line.split(" ")
        val args = words.drop(1)
        when (words[0]) {
            "stop" -> {
                plugins.forEach { it.onDisable(); it.isEnabled = false }
                return false
            }
            "join" -> Player(args[0], args.getOrNull(1) == "op", this).let {
                players[it.name] = it
                pluginManager.callEvent(PlayerJoinEvent(it))
            }
            "as" -> dispatch(players.getValue(args[0]), args.drop(1))
            "tab" -> commands[args[0].removePrefix("/")]?.let {
                out(it.tabCompleter?.onTabComplete(console, it, args[0], args.drop(1).toTypedArray()).orEmpty().joinToString(" "))
            }
            "spawn" -> {
                val trades = args.drop(1).map { MerchantRecipe(0, it.toInt()) }
                entities += if (args[0] == "wandering") WanderingTrader(trades)
                else Villager(Villager.Profession.valueOf(args[0].uppercase()), trades)
                out("spawned ${entities.size}")
            }
            "trade" -> {
                val merchant = entities[args[1].toInt() - 1]
                pluginManager.callEvent(PlayerInteractEntityEvent(players.getValue(args[0]), merchant))
                val trade = merchant.recipes[args[2].toInt() - 1]
                repeat(args.getOrNull(3)?.toInt() ?: 1) {
                    if (trade.uses < trade.maxUses) { trade.uses++; trade.demand++ }
                }
                merchant.recipes.forEachIndexed { i, it -> out("#${i + 1} uses ${it.uses}/${it.maxUses} demand ${it.demand}") }
            }
            else -> dispatch(console, words)
        }
        scheduler.drain()
        return true
    }

    private fun dispatch(sender: CommandSender, words: List<String>) {
        val label = words[0].removePrefix("/")
        val command = commands[label]
        // An executor that returns false counts as handled here, unlike Bukkit, which then sends
        // the command's usage message from plugin.yml.
        if (command?.executor?.onCommand(sender, command, label, words.drop(1).toTypedArray()) == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.")
        }
    }
}

fun main() {
    val server = Server(File("."))
    File("plugins").listFiles { file -> file.extension == "jar" }?.sorted()?.forEach {
        server.load(URLClassLoader(arrayOf(it.toURI().toURL()), Server::class.java.classLoader))
    }
    while (true) {
        val line = readLine() ?: "stop"
        try {
            if (!server.run(line)) break
        } catch (e: Exception) {
            println("error: $e")
        }
    }
}
