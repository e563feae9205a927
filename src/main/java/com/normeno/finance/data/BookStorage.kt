/*
 * Keeps the finance book on disk as JSON in an AtomicFile, with a second AtomicFile holding a copy
 * taken before remote data replaces it. Writes go through startWrite, then finishWrite on success
 * or failWrite on error, so a failed save leaves the earlier file readable.
 */
package com.normeno.finance.data

import android.content.Context
import android.util.AtomicFile
import com.normeno.finance.domain.FinanceBook
import java.io.File

class BookStorage(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "finance-book-v1.json"))
    private val conflictBackup = AtomicFile(File(context.filesDir, "finance-book-before-remote.json"))

    /**
     * A leftover ".bak" counts as saved because AtomicFile.openRead recovers from that backup when
     * the base file is missing.
     */
    fun hasSavedBook(): Boolean =
        file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()

    fun hasConflictBackup(): Boolean = conflictBackup.baseFile.exists()

    fun load(): FinanceBook = if (!hasSavedBook()) {
        FinanceBook()
    } else {
        file.openRead().bufferedReader().use { BookJson.decode(it.readText()) }
    }

    fun save(book: FinanceBook) {
        // Encoding happens before startWrite, so an encoding error never touches the file.
        val bytes = BookJson.encode(book).encodeToByteArray()
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    fun backupBeforeRemote(book: FinanceBook) {
        val output = conflictBackup.startWrite()
        try {
            output.write(BookJson.encode(book).encodeToByteArray())
            conflictBackup.finishWrite(output)
        } catch (error: Exception) {
            conflictBackup.failWrite(output)
            throw error
        }
    }

    /**
     * AtomicFile.openRead throws FileNotFoundException when no backup exists, so check
     * hasConflictBackup first.
     */
    fun loadConflictBackup(): FinanceBook =
        conflictBackup.openRead().bufferedReader().use { BookJson.decode(it.readText()) }
}
