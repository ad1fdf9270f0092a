/*
 * Opens the gallery pager on a list of uris at a start index. It chooses the activity by
 * WebViewService.is_detached_process, which ByteWebActivity sets in onCreate.
 */
package gsdk.impl.webview.DEFAULT

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bytedance.ttgame.module.webview.WebViewService
import com.bytedance.ttgame.module.webview.gallery.widget.GalleryViewPagerActivity
import com.bytedance.ttgame.module.webview.gallery.widget.MainGalleryViewPagerActivity

class GalleryLauncher {
    fun openGallery(context: Context, list: List<Uri>, index: Int){
        val intent = if (WebViewService.is_detached_process) {
            Intent(context, GalleryViewPagerActivity::class.java)
        } else {
            Intent(context, MainGalleryViewPagerActivity::class.java)
        }

        // putParcelableArrayListExtra takes an ArrayList, so the list is copied into one.
        intent.putParcelableArrayListExtra("data", ArrayList(list))
        intent.putExtra("index", index)
        context.startActivity(intent)
    }
}
