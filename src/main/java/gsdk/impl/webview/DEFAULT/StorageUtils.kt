/*
 * Reports the data partition's total and free space as readable size strings, and strips the given
 * query parameters from a URL string. Both storage getters multiply StatFs block count by block
 * size and pass the byte count through formatSize.
 */
package gsdk.impl.webview.DEFAULT

import android.net.Uri
import android.os.Environment
import android.os.StatFs
import java.util.Locale

class StorageUtils {
    companion object {
        val totalStorage: String?
            get() {
                val dataDir: String = Environment.getDataDirectory().getPath()
                val stats = StatFs(dataDir)
                // Widened to Long before multiplying so that large partitions do not overflow Int.
                val blockSize: Long = stats.blockSize.toLong()
                val totalBlocks: Long = stats.blockCount.toLong()
                val size = blockSize * totalBlocks
                return formatSize(size)
            }

        val availableStorage: String?
            get() {
                val dataDir: String = Environment.getDataDirectory().getPath()
                val stats = StatFs(dataDir)
                val blockSize: Long = stats.blockSize.toLong()
                val availableBlocks: Long = stats.availableBlocks.toLong()
                val size = blockSize * availableBlocks
                return formatSize(size)
            }

        private fun formatSize(size: Long): String {
            val totalSize: String
            // Powers of 1024 pick the unit, shown with two decimals in the US locale. For example,
            // 1536 gives 1.50KB and 500 gives 500B.
            if (size < 1024) {
                totalSize = size.toString() + "B"
            } else if (size < 1048576) {
                totalSize = String.format(Locale.US, "%.2fKB", size.toDouble() / 1024.0)
            } else if (size < 1073741824) {
                totalSize = String.format(Locale.US, "%.2fMB", size.toDouble() / 1048576.0)
            } else {
                totalSize = String.format(Locale.US, "%.2fGB", size.toDouble() / 1073741824.0)
            }
            return totalSize
        }

        fun removeQueryParameter(
            uri: Uri,
            urlString: StringBuilder,
            queryKey: String
        ): StringBuilder {
            var result = urlString
            // Every value of the key is removed by plain text match on the builder.
            val queryList = uri.getQueryParameters(queryKey)
            for (value in queryList) {
                val filterQuery = queryKey + "=" + value + "&"
                val index = result.indexOf(filterQuery)
                // Example with a?x=1&y=2: key x finds x=1& at index 2 and removes it, leaving
                // a?y=2. Key y finds no y=2&, but the string ends with &y=2, so four characters
                // are cut, giving a?x=1.
                if (index > 0) {
                    result = result.removeRange(index, index + filterQuery.length) as StringBuilder
                } else if (result.endsWith("&$queryKey=$value") || result.endsWith("?$queryKey=$value")) {
                    // The last parameter has no "&" after it, so the separator before it goes.
                    result.setLength(result.length - filterQuery.length)
                }
            }
            return result
        }
    }
}
