/*
 * Appends each activity record as one JSON line to a per-day file in a configurable directory,
 * then deletes daily files dated on or before the current time minus the storage limit. store
 * names the file from the record's own date, writes, and then calls prune even if the write
 * failed. prune only deletes regular files whose names match the log pattern and hold a parseable
 * date. fileSystem, logFilesDirectoryPath and storageTimeLimit are mutable settings that are read
 * again on every call.
 */
package com.welvetix.desktop.server.log.storage

import com.welvetix.desktop.server.Paths
import com.welvetix.desktop.server.serialization.json.toJson
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDate
import kotlinx.datetime.toLocalDateTime
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Object to store activity logs in JSON log files.
 *
 * Log files are saved in [logFilesDirectoryPath] and named according to the [LOG_FILE_EXTENSION] extension.
 *
 */
object ActivityLogKeeper {
    /**
     * The default value for [storageTimeLimit].
     */
    val DEFAULT_STORAGE_TIME_LIMIT = 90.toDuration(DurationUnit.DAYS)

    /**
     * The file system in which log files will be stored. Default value is [FileSystem.SYSTEM].
     */
    var fileSystem = FileSystem.SYSTEM

    /**
     * Specifies which folder log files should be stored in. Default value is [Paths.logFilesDirectory].
     */
    var logFilesDirectoryPath = Paths.logFilesDirectory

    /**
     * Defines for how long log files should be stored in users' machines. Log files older than
     * [storageTimeLimit] will be deleted automatically whenever a new activity log record is stored. Default
     * value is [DEFAULT_STORAGE_TIME_LIMIT].
     */
    var storageTimeLimit = DEFAULT_STORAGE_TIME_LIMIT

    /**
     * The extension used for log files.
     */
    const val LOG_FILE_EXTENSION = ".json"

    private val fileNamePattern by lazy {
        // Group 1 captures the year-month-day part of the name, and the year may have four or more
        // digits.
        Regex("log_(\\d{4,}-\\d{2}-\\d{2})$LOG_FILE_EXTENSION")
    }

    /**
     * Stores the given [record] in a JSON log file.
     *
     * Log files are saved in [logFilesDirectoryPath]. At any given time, there will be only one log file per
     * day. Any log files older than [storageTimeLimit] will be automatically deleted after the storage of the
     * given [record].
     *
     * @param record The record to store.
     */
    fun store(record: ActivityLogRecord) {
        try {
            // The day comes from the record's timestamp, not from the current clock, so a record
            // always lands in the file for its own day.
            val logFilePath = logFilesDirectoryPath.resolve(fileNameFor(record.datetime.date))

            // The appending sink keeps earlier records in the file, and use flushes and closes the
            // buffer even on failure.
            fileSystem.appendingSink(logFilePath).buffer().use { stream ->
                val recordAsJson = record.toJson()
                // The trailing newline keeps each file at one JSON record per line.
                stream.write("$recordAsJson\n".encodeToByteArray())
            }
        } catch (ex: Exception) {
            println("Failed to store an activity's logs in the log files. Reason: ${ex.message}")
        }

        // Called outside the try, so pruning still runs after a failed write.
        prune()
    }

    fun prune() {
        val pruneBaselineDate = getPruneBaselineDate()

        try {
            fileSystem.listOrNull(logFilesDirectoryPath)
                ?.filter { filePath -> filePrecedesDate(filePath, date = pruneBaselineDate) }
                ?.forEach { filePathToDelete -> fileSystem.delete(filePathToDelete) }
        } catch (ex: Exception) {
            println("Failed to prune all log files older than $pruneBaselineDate. Reason: ${ex.message}")
        }
    }

    private fun filePrecedesDate(filePath: Path, date: LocalDate): Boolean {
        val isFile = fileSystem.metadataOrNull(filePath)?.isRegularFile
        if (isFile != true) return false

        // Names that do not match the pattern are kept, not deleted.
        val fileNameMatchResult = fileNamePattern.matchEntire(filePath.name) ?: return false
        val fileDate = try {
            fileNameMatchResult.groups[1]?.value?.toLocalDate()
        } catch (ex: IllegalArgumentException) {
            // A name that matches the pattern but holds an impossible date, such as month 13, is
            // kept rather than deleted.
            null
        } ?: return false

        // The comparison is inclusive: with a 90-day limit, the file for the day exactly 90 days
        // ago is deleted too.
        return fileDate <= date
    }

    private fun fileNameFor(date: LocalDate): String {
        return "${fileTitleFor(date)}$LOG_FILE_EXTENSION"
    }

    private fun fileTitleFor(date: LocalDate): String {
        return "log_$date"
    }

    private fun getPruneBaselineDate(): LocalDate {
        val currentTimestamp = Clock.System.now()
        // The time of day is dropped after conversion to the system default zone, so the cutoff is
        // a whole local date.
        return currentTimestamp.minus(storageTimeLimit)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
    }
}
