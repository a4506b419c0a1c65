/*
 * Walks the app cache directory recursively and deletes each file whose name starts with the
 * prefix. Directories are searched through but never deleted, even when their own names match.
 */
package com.cyvodor.cairn.util

import android.content.Context
import java.io.File

class TempFileUtil {
    companion object {
        private fun _deleteFilesWithPrefix(file: File, prefix: String) {
            if (file.isDirectory) {
                for (child in file.listFiles()) {
                    _deleteFilesWithPrefix(child, prefix)
                }
            } else if (file.name.startsWith(prefix)) {
                file.delete()
            }
        }

        fun deleteFilesWithPrefix(prefix: String, context: Context) {
            _deleteFilesWithPrefix(context.cacheDir, prefix)
        }
    }
}
