// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.entity

import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.inventory.MerchantRecipe
import org.bukkit.persistence.PersistentDataContainer

open class Entity {
    val persistentDataContainer = PersistentDataContainer()
}

open class AbstractVillager(var recipes: List<MerchantRecipe>) : Entity()

class Villager(val profession: Profession, recipes: List<MerchantRecipe>) : AbstractVillager(recipes) {
    enum class Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER,
        LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }
}

class WanderingTrader(recipes: List<MerchantRecipe>) : AbstractVillager(recipes)

/** Only an op holds permissions, as plugin.yml's `default: op` gives them. */
class Player(val name: String, private val op: Boolean, private val server: Server) : Entity(), CommandSender {
    override fun sendMessage(message: String) = server.out("[$name] $message")
    override fun hasPermission(name: String) = op
}
