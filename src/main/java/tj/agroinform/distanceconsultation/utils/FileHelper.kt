package tj.agroinform.distanceconsultation.utils

import java.io.File

object FileHelper {

    /**
     * Extracts the zip at zipFilePath into destDir (a path ending with a separator).
     */
    fun unzip(zipFilePath: String, destDir: String): Boolean {
        return Helper.unpackZip(destDir, File(zipFilePath).relativeTo(File(destDir)).path)
    }
}
