/*
 * Runs the plugin's command. The first argument chooses "config" or "reload". Config subcommands
 * change fields of plugin.pluginConfig.data in memory, then call save(). Reload reads the config
 * again, then reloads the messages in the language that config names. Every reply goes through
 * replyMsg with a message key, and tab completion suggests the same argument tree the command
 * accepts.
 */
package api.starrinth.instarestock.commands

import api.starrinth.instarestock.InstaRestock
import api.starrinth.instarestock.messages.MessagesManager
import api.starrinth.instarestock.messages.replyMsg
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter

class CommandHandler(private val plugin: InstaRestock) : CommandExecutor, TabCompleter {

    /**
     * Professions that blacklist "add" accepts, in upper case; input is upper-cased before it is
     * checked here, and "remove" does not consult this list.
     */
    private val allProfessions = listOf(
        "ARMORER", "BUTCHER", "CARTOGRAPHER", "CLERIC", "FARMER",
        "FISHERMAN", "FLETCHER", "LEATHERWORKER", "LIBRARIAN",
        "MASON", "SHEPHERD", "TOOLSMITH", "WEAPONSMITH"
    )

    private val msg: MessagesManager get() = plugin.messages

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        when (args.firstOrNull()?.lowercase()) {
            "config" -> handleConfig(sender, args.drop(1))
            "reload" -> handleReload(sender)
            else -> sender.replyMsg(msg, "invalid-usage")
        }
        // Always returning true means Bukkit never shows its own usage text; bad input gets the
        // "invalid-usage" message instead.
        return true
    }

    private fun handleConfig(sender: CommandSender, args: List<String>) {
        // One permission check covers every config subcommand and runs before the subcommand is
        // parsed.
        if (!sender.hasPermission("instantrestock.config")) {
            sender.replyMsg(msg, "no-permission"); return
        }

        when (args.firstOrNull()?.lowercase()) {
            "uninstallmode" -> handleBoolean(sender, args.drop(1)) {
                plugin.pluginConfig.data.uninstallMode = it
            }
            "allowtravellingmerchants" -> handleBoolean(sender, args.drop(1)) {
                plugin.pluginConfig.data.allowTravellingMerchants = it
            }
            "maxtrades" -> handleMaxTrades(sender, args.drop(1))
            "villagerblacklist" -> handleBlacklist(sender, args.drop(1))
            "disablepricepenalty" -> handleBoolean(sender, args.drop(1)) {
                plugin.pluginConfig.data.disablePricePenalty = it
            }
            else -> sender.replyMsg(msg, "invalid-usage")
        }
    }

    private fun handleMaxTrades(sender: CommandSender, args: List<String>) {
        // A missing value gets "invalid-usage", while a value that is present but bad gets
        // "invalid-argument" with the input echoed back.
        val input = args.firstOrNull() ?: run {
            sender.replyMsg(msg, "invalid-usage"); return
        }
        val number = input.toIntOrNull()

        val value = when {
            // "infinite" (any case) stores Int.MAX_VALUE, and numbers must be positive: "25"
            // stores 25, while "0", "-5" or "abc" are rejected and nothing is saved.
            input.equals("infinite", true) -> Int.MAX_VALUE
            number != null && number > 0 -> number
            else -> {
                sender.replyMsg(msg, "invalid-argument", "arg" to input); return
            }
        }

        plugin.pluginConfig.data.maxTrades = value
        plugin.pluginConfig.save()
        sender.replyMsg(msg, "config-saved")
    }

    private fun handleBoolean(sender: CommandSender, args: List<String>, setter: (Boolean) -> Unit) {
        val input = args.firstOrNull()?.lowercase()
        // Only "true" or "false" in any case is accepted, so "yes" or "1" is rejected; with no
        // argument the "arg" placeholder is filled with "".
        if (input != "true" && input != "false") {
            sender.replyMsg(msg, "invalid-argument", "arg" to (args.firstOrNull() ?: ""))
            return
        }
        // The setter changes the in-memory data first, so the save() that follows writes the new
        // value.
        setter(input == "true")
        plugin.pluginConfig.save()
        sender.replyMsg(msg, "config-saved")
    }

    private fun handleBlacklist(sender: CommandSender, args: List<String>) {
        when (args.firstOrNull()?.lowercase()) {
            "add" -> {
                val job = args.getOrNull(1)?.uppercase() ?: run {
                    sender.replyMsg(msg, "invalid-usage"); return
                }

                // An unknown profession and one already listed both give "invalid-argument", so
                // this path never adds duplicates; for example "farmer" becomes "FARMER" and
                // passes once.
                if (job !in allProfessions || job in plugin.pluginConfig.data.villagerBlacklist) {
                    sender.replyMsg(msg, "invalid-argument", "arg" to job); return
                }
                plugin.pluginConfig.data.villagerBlacklist.add(job)
                plugin.pluginConfig.save()
                sender.replyMsg(msg, "config-saved")
            }
            "remove" -> {
                val job = args.getOrNull(1)?.uppercase() ?: run {
                    sender.replyMsg(msg, "invalid-usage"); return
                }
                // remove returns false when the name is absent, which rejects the input and skips
                // the save.
                if (!plugin.pluginConfig.data.villagerBlacklist.remove(job)) {
                    sender.replyMsg(msg, "invalid-argument", "arg" to job); return
                }
                plugin.pluginConfig.save()
                sender.replyMsg(msg, "config-saved")
            }
            "list" -> {
                // Entries are shown joined by ", ", for example "FARMER, MASON".
                val list = plugin.pluginConfig.data.villagerBlacklist
                if (list.isEmpty()) sender.replyMsg(msg, "blacklist-empty")
                else sender.replyMsg(msg, "blacklist-list", "list" to list.joinToString(", "))
            }
            else -> sender.replyMsg(msg, "invalid-usage")
        }
    }

    private fun handleReload(sender: CommandSender) {
        if (!sender.hasPermission("instantrestock.reload")) {
            sender.replyMsg(msg, "no-permission"); return
        }
        // "reloading" is sent with the old messages. The config loads before the messages so that
        // the freshly loaded lang value is used, and "reloaded" uses the new messages.
        sender.replyMsg(msg, "reloading")
        plugin.pluginConfig.load()
        plugin.messages.load(plugin.pluginConfig.data.lang)
        sender.replyMsg(msg, "reloaded")
    }

    /**
     * Suggestions depend on how many arguments are typed, and each list is cut to those starting
     * with the lowercased current argument. At depth 2 the camelCase candidates are lowercased
     * before comparing.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String> {
        return when {
            args.size == 1 ->
                listOf("config", "reload").filter { it.startsWith(args[0].lowercase()) }

            args.size == 2 && args[0].equals("config", true) ->
                listOf("maxTrades", "disablePricePenalty", "allowTravellingMerchants", "uninstallMode", "villagerBlacklist")
                    .filter { it.lowercase().startsWith(args[1].lowercase()) }

            args.size == 3 && args[0].equals("config", true) -> {
                when (args[1].lowercase()) {
                    "uninstallmode", "allowtravellingmerchants", "disablepricepenalty" -> listOf("true", "false")
                    "maxtrades" -> listOf("infinite", "10", "100", "1000")
                    "villagerblacklist" -> listOf("add", "remove", "list")
                    else -> emptyList()
                }.filter { it.startsWith(args[2].lowercase()) }
            }

            // Professions are suggested in lower case although they are stored in upper case; add
            // and remove upper-case their input, so either form works.
            args.size == 4 && args[0].equals("config", true) && args[1].equals("villagerBlacklist", true) -> {
                val current = plugin.pluginConfig.data.villagerBlacklist
                when (args[2].lowercase()) {
                    "add" -> allProfessions.filter { it !in current }.map { it.lowercase() }
                    "remove" -> current.map { it.lowercase() }
                    else -> emptyList()
                }.filter { it.startsWith(args[3].lowercase()) }
            }

            else -> emptyList()
        }
    }
}
