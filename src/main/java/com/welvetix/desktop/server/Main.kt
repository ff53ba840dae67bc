/*
 * Entry point that prints the version, runs the update check to completion and then runs Program.
 * When no access key is stored, the update step only prints a message and returns.
 */
package com.welvetix.desktop.server

import com.welvetix.desktop.server.update.DefaultNewerVersionChecker
import com.welvetix.desktop.server.update.DefaultNewerVersionRequestProvider
import com.welvetix.desktop.server.update.UpdateCollector

import kotlinx.coroutines.runBlocking

fun main() {
    println("Pinpad Server v${Version.name}")

    // Using its own blocking scope means update collection finishes before Program starts.
    runBlocking {
        checkAndCollectUpdates()
    }

    runBlocking {
        Program().execute()
    }
}

internal suspend fun checkAndCollectUpdates() {
    println("Verificando atualizações...")

    val latestAccessKey = ServerControl.db.getLatestAccessKey()
    if (latestAccessKey == null) {
        println("Nenhuma credencial encontrada para autorizar o processo de atualização.")
        return
    }

    // Hands the stored access key to the request provider inside the version checker that
    // UpdateCollector uses.
    UpdateCollector().apply {
        newerVersionChecker = DefaultNewerVersionChecker().apply {
            newerVersionRequestProvider = DefaultNewerVersionRequestProvider().apply {
                accessKey = latestAccessKey
            }
        }
    }.collect()
}
