/*
 * The VPN settings as data: route addresses, bypass domains, stack, and an access-control list
 * with an accept and a reject mode.
 */
package net.syvavel.app.service.models

import app.access.AccessControlMode

/**
 * The VPN options the Dart side sends. Every field has a default, so Gson keeps it when the JSON
 * leaves the field out.
 */
data class VpnOptions(
    val enable: Boolean = false,
    val port: Int = 7890,
    val ipv6: Boolean = false,
    val dnsHijacking: Boolean = false,
    val allowBypass: Boolean = false,
    val systemProxy: Boolean = false,
    val bypassDomain: List<String> = emptyList(),
    val routeAddress: List<String> = emptyList(),
    val stack: String = "system",
    val accessControlProps: AccessControlProps = AccessControlProps(),
)

/**
 * Defaults to REJECT_SELECTED with both lists empty and control off.
 */
data class AccessControlProps(
    val enable: Boolean = false,
    val mode: AccessControlMode = AccessControlMode.REJECT_SELECTED,
    val acceptList: List<String> = emptyList(),
    val rejectList: List<String> = emptyList(),
)
