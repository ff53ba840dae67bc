/*
 * Answers platform queries for a desktop JVM host. Connectivity is judged by running the system
 * ping command against a fixed server and scanning its output. Device and OS details come from JVM
 * system properties. checkConnectivity chooses the ping flags from os.name, runOSCommand spawns
 * the process and collects its stdout lines, and match searches those lines. The developer-mode,
 * root, emulator and forbidden-app flags return fixed values.
 */
package com.welvetix.pos.service.platform

import com.kgit2.process.Command
import com.kgit2.process.Stdio
import com.welvetix.pos.Zoop
import com.welvetix.pos.service.platform.PlatformService.Device
import com.welvetix.pos.service.platform.PlatformService.Network
import com.welvetix.pos.service.platform.PlatformService.OS
import com.welvetix.pos.service.platform.PlatformService.Power
import com.welvetix.pos.type.ApplicationData
import com.welvetix.pos.type.Context

class InternalPlatformService(private val context: Context) : PlatformService {

	override fun runOnAndroid(action: (context: Context) -> Unit) {
		TODO("Not yet implemented")
	}

	override fun runOniOS(action: () -> Unit) {
		TODO("Not yet implemented")
	}

	private fun pingOnLinux(server: String): List<String> =
		runOSCommand("ping", "-c", "2", server)

	private fun pingOnMacOS(server: String): List<String> =
		runOSCommand("ping", "-c", "2", server)

	private fun pingOnWindows(server: String): List<String> =
		runOSCommand("ping", "-n", "2", server)

	/**
	 * Returns true only when some output line contains "ttl" in any case, since ping reply lines
	 * carry a TTL field. A reply line such as "... TTL=54" lowercases to a match, while empty
	 * output or output with no reply gives false. Throws when os.name matches none of the four
	 * checks.
	 */
	override fun checkConnectivity(): Boolean {
		val server = "api.payments.example"
		val osName = System.getProperty("os.name")!!
		// Windows is checked first and uses -n for the count, while unix, linux and mac names use
		// -c. Either way, two echo requests are sent.
		val output = when {
			osName.contains("windows", true) -> pingOnWindows(server)
			osName.contains("unix", true) -> pingOnLinux(server)
			osName.contains("linux", true) -> pingOnLinux(server)
			osName.contains("mac", true) -> pingOnMacOS(server)
			else -> throw UnsupportedOperationException("OS não identificado.")
		}

		return if (output.isNotEmpty()) {
			val list = output.map { it.lowercase() }
			match(list, "ttl")
		} else {
			false
		}
	}

	override fun isDeveloperMode(): Boolean =
		false

	override fun isLoggedAsRoot(): Boolean =
		false

	override fun isOnEmulator(): Boolean =
		false

	/**
	 * Manufacturer and device name both take os.name and model takes os.arch. Every other field is
	 * a constant except the uptime, which comes from Zoop.
	 */
	override val device: Device get() {
		val name = System.getProperty("os.name")!!
		val arch = System.getProperty("os.arch")!!
		return Device(
			manufacturer = name,
			model = arch,
			serial = "",
			type = "JVM",
			name = name,
			product = "Example PC",
			network = Network("Ethernet", "Example", 100, ""),
			power = Power(100, "Plugged", Zoop.getUptime())
		)
	}

	override val os: OS get() {
		val name = System.getProperty("os.name")!!
		val version = System.getProperty("os.version")!!
		return OS(name, version)
	}

	override val application: ApplicationData
		get() = ApplicationData("3.0.0", "com.welvetix.checkout.pc")

	override val forbiddenAppInstalled: Boolean
		get() = false

	/**
	 * Reads the child's stdout line by line, echoes each line to the console and returns the lines
	 * in order. If no stdout pipe is available, the list is empty.
	 */
	private fun runOSCommand(cmd: String, vararg arg: String): List<String> {
		val result = mutableListOf<String>()
		val child = Command(cmd)
			.args(*arg)
			.stdout(Stdio.Pipe)
			.spawn()
		child.childStdout?.lines()?.forEach {
			result += it
			println(it)
		}
		return result
	}

	private fun match(listToCheck: List<String>, termToFind: String): Boolean =
		listToCheck.any { it.contains(termToFind) }
}
