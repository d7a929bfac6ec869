// Stand-in for the Bukkit API (not served here): only the members that are called.
package org.bukkit.inventory

class MerchantRecipe(var uses: Int, var maxUses: Int, var demand: Int = 0)
