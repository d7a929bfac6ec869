/*
 * Holds the plugin's settings as a mutable record that Gson reads and writes as JSON, using the
 * key named in each annotation.
 */
package api.starrinth.instarestock.config

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so ConfigData() is the full default set that gets written when no
 * config file exists yet.
 */
data class ConfigData(
    @SerializedName("maxTrades") var maxTrades: Int = 0,
    @SerializedName("villagerBlacklist") var villagerBlacklist: MutableList<String> = mutableListOf(),
    @SerializedName("disablePricePenalty") var disablePricePenalty: Boolean = true,
    @SerializedName("uninstallMode") var uninstallMode: Boolean = false,
    @SerializedName("allowTravellingMerchants") var allowTravellingMerchants: Boolean = true,
    @SerializedName("checkUpdate") var checkUpdate: Boolean = true,
    @SerializedName("allowMetrics") var allowMetrics: Boolean = true,
    @SerializedName("lang") var lang: String = "en_US"
)
