/*
 * Splits the VPN route list into IPv4 and IPv6 prefixes, telling them apart by a colon.
 */
package app.util

import net.syvavel.app.service.models.VpnOptions

data class IpPrefix(val address: String, val prefixLength: Int)

/**
 * Parses "address/length", e.g. "10.0.0.0/8"; anything else throws.
 */
fun parseIpPrefix(value: String): IpPrefix {
    /**
     * lastIndexOf takes the final slash; a leading slash as in "/8" gives 0 and fails require.
     */
    val slash = value.lastIndexOf('/')
    require(slash > 0) { "Not an IP prefix: $value" }
    /**
     * A non-numeric length throws NumberFormatException.
     */
    return IpPrefix(value.substring(0, slash).trim(), value.substring(slash + 1).trim().toInt())
}

fun VpnOptions.getIpv4RouteAddress(): List<IpPrefix> =
    routeAddress.filter { !it.contains(':') }.map(::parseIpPrefix)

fun VpnOptions.getIpv6RouteAddress(): List<IpPrefix> =
    routeAddress.filter { it.contains(':') }.map(::parseIpPrefix)
