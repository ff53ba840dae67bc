/*
 * Declares a platform abstraction that runs platform-specific callbacks and exposes application,
 * device and OS details plus environment checks. Device nests Network and Power snapshots, the two
 * types marked serializable.
 */
package com.welvetix.pos.service.platform

import com.welvetix.pos.service.Service
import com.welvetix.pos.type.ApplicationData
import com.welvetix.pos.type.Context
import kotlinx.serialization.Serializable

interface PlatformService : Service {
    /**
     * The Android callback receives a Context, while the iOS one takes no argument.
     */
    fun runOnAndroid(action: (Context) -> Unit)
    fun runOniOS(action: () -> Unit)

    val application: ApplicationData
    val device: Device
    val os: OS
    val forbiddenAppInstalled: Boolean

    fun checkConnectivity(): Boolean

    fun isDeveloperMode(): Boolean
    fun isLoggedAsRoot(): Boolean
    fun isOnEmulator(): Boolean

    data class Device(
        val model: String,
        val manufacturer: String,
        val serial: String,
        val type: String,
        val name: String,
        val product: String,
        val network: Network,
        val power: Power,
    )

    data class OS(
        val name: String,
        val version: String
    )

    /**
     * Power and Network can be encoded with kotlinx.serialization, while Device and OS cannot.
     */
    @Serializable
    data class Power(
        val batteryLevel: Int,
        val batteryStatus: String,
        val uptime: Long
    )

    /**
     * apn is the only nullable field among these types.
     */
    @Serializable
    data class Network(
        val networkType: String,
        val networkOperator: String,
        val networkSignalLevel: Int,
        val apn: String?
    )
}
