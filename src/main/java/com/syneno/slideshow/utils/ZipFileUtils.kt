/*
 * Extracts a zip file entry by entry into a folder, creating directories as needed and overwriting
 * files. Paths are made canonical so that entries with ".." or similar are checked against the
 * real target folder.
 */
package com.syneno.slideshow.utils

import java.io.File
import java.util.zip.ZipInputStream

object ZipFileUtils {
    /** Extracts the zip at zipPath into destFolder (blocking); entries that would land outside it are skipped. */
    fun zipFile(zipPath: String, destFolder: String) {
        val dest = File(destFolder).canonicalFile
        dest.mkdirs()
        ZipInputStream(File(zipPath).inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val out = File(dest, entry.name).canonicalFile
                // The separator is appended so that a sibling such as "/x/out2" does not pass for
                // "/x/out". An entry that resolves to the folder itself is skipped.
                if (out.path.startsWith(dest.path + File.separator)) {
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        // copyTo reads only the current entry, up to its end.
                        out.outputStream().use { zip.copyTo(it) }
                    }
                }
                entry = zip.nextEntry
            }
        }
    }
}
