// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.event.player

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

class PlayerJoinEvent(val player: Player)

class PlayerInteractEntityEvent(val player: Player, val rightClicked: Entity)
