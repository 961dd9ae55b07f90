package net.syvavel.app.service.runtime

import com.google.gson.annotations.SerializedName
import net.syvavel.app.service.models.VpnOptions

/**
 * The state the Dart side syncs to the kernel. Every field has a default, so Gson keeps it when
 * the JSON leaves the field out.
 */
class SharedState(
    @SerializedName("setup-params") val setupParams: SetupParams? = null,
    @SerializedName("vpn-options") val vpnOptions: VpnOptions? = null,
    @SerializedName("current-profile-name") val currentProfileName: String = "",
    @SerializedName("stop-text") val stopText: String = "",
    @SerializedName("only-statistics-proxy") val onlyStatisticsProxy: Boolean = false,
    @SerializedName("show-stop-action") val showStopAction: Boolean = false,
)

/**
 * What the core gets besides its init params: the proxy selected per group and the delay-test URL.
 */
class SetupParams(
    @SerializedName("selected-map") val selectedMap: Map<String, String>? = null,
    @SerializedName("test-url") val testUrl: String? = null,
)
