package api.starrinth.instarestock.listeners

import api.starrinth.instarestock.InstaRestock
import api.starrinth.instarestock.TradesDataType
import org.bukkit.entity.AbstractVillager
import org.bukkit.entity.Villager
import org.bukkit.entity.WanderingTrader
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerInteractEntityEvent

class VillagerEventListener(private val plugin: InstaRestock) : Listener {
    private val tradesType = TradesDataType()

    @EventHandler
    fun onMerchantInteract(e: PlayerInteractEntityEvent) {
        val merchant = e.rightClicked as? AbstractVillager ?: return
        val config = plugin.pluginConfig.data
        val container = merchant.persistentDataContainer
        // The trades' original max uses, one int a trade in the trades' order.
        val stored = container.get(plugin.tradeKey, tradesType)
        val recipes = merchant.recipes

        // Uninstall mode only gives back what was stored, whatever the other settings say.
        if (config.uninstallMode) {
            if (stored == null) return
            recipes.forEachIndexed { i, recipe -> stored.getOrNull(i)?.let { recipe.maxUses = it } }
            merchant.recipes = recipes
            container.remove(plugin.tradeKey)
            return
        }
        if (merchant is WanderingTrader && !config.allowTravellingMerchants) return
        if (merchant is Villager && merchant.profession.name in config.villagerBlacklist) return

        // Trades stored before keep their stored value; only new ones are added.
        val original = stored ?: IntArray(0)
        container.set(plugin.tradeKey, tradesType, original + recipes.drop(original.size).map { it.maxUses })
        recipes.forEach {
            it.uses = 0
            if (config.maxTrades > 0) it.maxUses = config.maxTrades
            if (config.disablePricePenalty) it.demand = 0
        }
        merchant.recipes = recipes
    }
}
