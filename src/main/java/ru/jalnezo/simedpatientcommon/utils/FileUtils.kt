/*
 * Deletes a directory and all its contents, returning whether this succeeded.
 */
package ru.jalnezo.simedpatientcommon.utils

import java.io.File

class FileUtils {
    companion object {
        fun removeDirectory(dir: File): Boolean {
            return dir.deleteRecursively()
        }
    }
}
