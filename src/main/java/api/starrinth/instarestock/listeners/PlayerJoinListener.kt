/*
 * On each join, tells players who hold the notify permission when the version from checkForUpdates
 * differs from the running one, unless update checks are turned off in the settings.
 */
package api.starrinth.instarestock.listeners

import api.starrinth.instarestock.InstaRestock
import api.starrinth.instarestock.messages.replyMsg
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

class PlayerJoinListener(private val plugin: InstaRestock) : Listener {
    @EventHandler
    fun onPlayerJoin(e: PlayerJoinEvent) {
        val player = e.player

        if (!plugin.pluginConfig.data.checkUpdate) return
        if (!player.hasPermission("instantrestock.notifyupdate")) return

        plugin.checkForUpdates { latest ->
            if (latest != plugin.description.version) {
                player.replyMsg(plugin.messages, "update-available")
                player.sendMessage("§bhttps://modrinth.com/plugin/instarestock")
            }
        }
    }
}
