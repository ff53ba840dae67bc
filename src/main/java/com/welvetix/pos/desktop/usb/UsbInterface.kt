/*
 * Finds and opens a serial port whose device a caller-supplied probe accepts as a pinpad, then
 * exposes raw reads and writes on it. open tries the remembered port name first and falls back to
 * scanning every port the system reports. Each candidate is configured, opened, stored in _port
 * and then probed, so the probe can talk to the device through read and write. A rejected or
 * failing candidate is closed, which leaves _port null.
 */
package com.welvetix.pos.desktop.usb

import com.fazecast.jSerialComm.SerialPort

class UsbInterface(private var defaultPortName: String?) {
    private var _port: SerialPort? = null

    val isOpen: Boolean
        get() = _port?.isOpen ?: false

    fun open(isPinpad: () -> Boolean): Boolean {
        val manualConnectResult = defaultPortName?.let {
            manualConnect(it, isPinpad)
        } ?: false
        // Auto-connect runs only if the named port was absent or rejected; a null name goes
        // straight to scanning.
        return manualConnectResult || autoConnect(isPinpad)
    }

    private fun connectToPinpad(serialPort: SerialPort, isPinpad: () -> Boolean): Boolean {
        println("Connecting to ${serialPort.systemPortName}")
        serialPort.baudRate = 19200
        serialPort.numDataBits = 8
        serialPort.numStopBits = 1
        serialPort.parity = SerialPort.NO_PARITY
        if (!serialPort.openPort()) {
            println("Failed to open device: ${serialPort.systemPortName}")
            return false
        }

        println("Checking if ${serialPort.systemPortName} is a pinpad.")
        // Set before probing so the isPinpad callback can reach the device through read and write.
        _port = serialPort
        if (!isConnectedToPinpad(isPinpad)) {
            close()
            return false
        }

        println("Connected with pinpad: ${serialPort.systemPortName}")
        return true
    }

    private fun manualConnect(portName: String, isPinpad: () -> Boolean): Boolean {
        close()
        val port = SerialPort.getCommPort(portName)
        return connectToPinpad(port, isPinpad)
    }

    private fun autoConnect(isPinpad: () -> Boolean): Boolean {
        println("Auto-connecting to a COM port.")
        if (_port?.isOpen == true) {
            println("A COM port is already connected.")
            return true
        }
        for (serialPort in SerialPort.getCommPorts()) {
            if (connectToPinpad(serialPort, isPinpad)) {
                // Remembered so the next open tries this port first.
                defaultPortName = serialPort.systemPortName
                return true
            }
        }
        println("No pinpad found.")
        return false
    }

    private fun isConnectedToPinpad(isPinpad: () -> Boolean): Boolean {
        return try {
            // Any exception thrown by the probe counts as not a pinpad.
            isPinpad()
        } catch (ex: Exception) {
            println("Device is not a pinpad. Error: ${ex.message}")
            false
        }
    }

    fun close() {
        println("Closing the port.")
        _port?.closePort()
        _port = null
    }

    suspend fun write(data: ByteArray, offset: Int, length: Int, timeout: Long): Int {
        if (!isOpen) return -1
        return _port?.writeBytes(data, length) ?: -1
    }

    suspend fun read(buffer: ByteArray, offset: Int, length: Int, timeout: Long): Int {
        if (!isOpen) return -1
        return _port?.readBytes(buffer, length) ?: -1
    }
}
