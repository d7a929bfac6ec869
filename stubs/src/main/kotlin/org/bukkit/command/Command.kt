// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.command

interface CommandSender {
    fun sendMessage(message: String)
    fun hasPermission(name: String): Boolean
}

open class Command(val name: String)

class PluginCommand(name: String) : Command(name) {
    /**
     * Stays null until set, unlike Bukkit, which falls back to the owning plugin as executor.
     */
    internal var executor: CommandExecutor? = null
    internal var tabCompleter: TabCompleter? = null

    fun setExecutor(executor: CommandExecutor) {
        this.executor = executor
    }

    fun setTabCompleter(completer: TabCompleter) {
        tabCompleter = completer
    }
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String>?
}
