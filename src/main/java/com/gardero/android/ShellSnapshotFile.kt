/*
 * Stores one ShellSnapshot as JSON in the app's files directory. Writes go through AtomicFile, so
 * a write cut short leaves the previous snapshot; a missing or unreadable file loads as null.
 */
package com.gardero.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

internal class ShellSnapshotFile(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "shell-snapshot.json"))

    fun load(): ShellSnapshot? = try {
        ShellSnapshot.from(JSONObject(String(file.readFully(), Charsets.UTF_8)))
    } catch (_: Exception) {
        null
    }

    fun save(snapshot: ShellSnapshot) {
        val stream = try {
            file.startWrite()
        } catch (_: Exception) {
            return
        }
        try {
            stream.write(snapshot.toJson().toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (_: Exception) {
            file.failWrite(stream)
        }
    }

    fun clear() {
        file.delete()
    }
}
