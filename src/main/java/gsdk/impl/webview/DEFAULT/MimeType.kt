/*
 * Two wildcard MIME types, image and video, returned by getMimeType.
 */
package gsdk.impl.webview.DEFAULT

enum class MimeType(private val mimeType: String) {
    MIME_TYPE_IMAGE("image/*"),
    MIME_TYPE_VIDEO("video/*");


    fun getMimeType(): String {
        return mimeType
    }
}
