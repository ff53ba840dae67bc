/*
 * Builds a device identifier from hardware data read through OSHI: the motherboard serial, the
 * first disk's serial and the first non-empty MAC address. Each part falls back to an empty string
 * when the value is missing or an exception is thrown.
 */
package com.welvetix.pos.desktop.utils

class SystemInfo {

    fun getSerialNumber(): String {
        val serial = this.getMotherboardSerialNumber() + "-" + this.getDiskSerialNumber() + this.getMacAddress()
        // String.hashCode can be negative, so the result may start with a minus sign; no dash
        // separates the disk serial from the MAC.
        return serial.hashCode().toString()
    }

    private fun getMotherboardSerialNumber(): String {
        try {
            // Each helper builds its own oshi.SystemInfo.
            val si = oshi.SystemInfo()
            val hardware = si.hardware
            return hardware.computerSystem.baseboard.serialNumber ?: ""
        } catch (exception: Exception) {
            println("Fail to find motherboard serial number ${exception.message}")
        }
        return ""
    }

    private fun getDiskSerialNumber(): String {
        try {
            val si = oshi.SystemInfo()
            val hardware = si.hardware
            return hardware.diskStores.firstOrNull()?.serial ?: ""
        } catch (exception: Exception) {
            println("Fail to find disk serialNumber ${exception.message}")
        }
        return ""
    }

    private fun getMacAddress(): String {
        try {
            val si = oshi.SystemInfo()
            val hardware = si.hardware
            val networkIFs = hardware.networkIFs
            networkIFs.forEach { netif ->
                val macAddress = netif.macaddr
                if (!macAddress.isNullOrEmpty()) {
                    // Interfaces are checked in the order OSHI lists them.
                    return macAddress
                }
            }
        } catch (exception: Exception) {
            println("Fail to find macAddress ${exception.message}")
        }
        return ""
    }
}
