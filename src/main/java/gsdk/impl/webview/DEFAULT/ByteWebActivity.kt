/*
 * Hosts a ByteWebFragment in a full-screen activity and tracks the activity's lifecycle through
 * the shared ActivityStack. onCreate sets window flags and orientation, records whether the
 * webview runs in a detached process, attaches the fragment and requests the bridge whitelist if
 * none is held. onDestroy pops the activity. When no web activity remains outside a recreation, it
 * notifies the main process, kills a webview process and fires the stack's exit callback. Activity
 * results go to the fragment and then, through reflection, to a share service, while permission
 * results go to PermissionMediator.
 */
package gsdk.impl.webview.DEFAULT

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.ttgame.framework.module.spi.IModuleApi
import com.bytedance.ttgame.framework.module.util.PermissionMediator
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.cache.ICacheService
import com.bytedance.ttgame.module.bridge.base.BridgeService
import com.bytedance.ttgame.module.webview.ByteWebFragment
import com.bytedance.ttgame.module.webview.R
import com.bytedance.ttgame.module.webview.WebViewService
import com.bytedance.ttgame.module.webview.api.IWebViewService
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils
import timber.log.Timber

open class ByteWebActivity : AppCompatActivity() {
    /**
     * These are the values of the "orientation" extra. Any other value, including the default 0,
     * leaves the requested orientation unchanged.
     */
    private  val orientationLandscapeCode = 1
    private  val orientationPortraitCode = 2
    /**
     * In a process whose name contains "webview", this result code makes onActivityResult finish
     * the activity instead of handling share results.
     */
    private  val closeResultCode = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindowFlags()
        // Pushed here and popped in onDestroy. The stack size then decides when the last web
        // activity has closed.
        ActivityStack.getInstance().push(this)
        val orientationMode =  intent.extras?.getInt("orientation",0)
        when (orientationMode) {
            orientationLandscapeCode -> {
                requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            orientationPortraitCode -> {
                requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
        // Read from the cache service on each creation, and false when the service is absent.
        // GalleryLauncher picks its gallery activity from this flag.
        WebViewService.is_detached_process = ModuleManager.getService(
            ICacheService::class.java
        )?.optBoolean("gsdk_webview_detached_process", false) ?: false
        WebViewService.logUtil?.d("BaseByteWebActivity onCreate", "is detached process " + WebViewService.is_detached_process)
        setContentView(R.layout.gsdk_webview_activity_main)
        // The fragment gets the same extras as the activity, so launch options pass straight
        // through.
        val webViewFragment = ByteWebFragment.newInstance(intent.extras)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.web_main_container, webViewFragment)
        transaction.commit()
        if (!BridgeService.hasWhiteList()) {
            Timber.tag("gsdk_webview").d("has no whitelist, request again")
            BridgeService.getWhiteList(false)
        }
        WebActivityHelper.setup(this)
    }

    override fun onStart() {
        // Sends the same shareActivityFinish sync action that onDestroy sends, each time the
        // activity starts and before the base onStart runs.
        ModuleManager.getService(IWebViewService::class.java)?.handleWebSyncAction(this, 0,"shareActivityFinish",null)
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // pop removes this activity only if it is finishing or being recreated. Any other destroy
        // that is not a finish keeps it counted, so size 0 outside a recreation means the last web
        // activity is gone.
        ActivityStack.getInstance().pop(this)
        if (ActivityStack.getInstance().getSize() == 0 && !isChangingConfigurations) {
            val processName: String = ProcessUtils.getProcessName(this)
            if (processName.contains("webview")
            ) {
                WebAidlManager.getInstance().register(AidlResultLogger())
                // 退出 webview 分生带通知到主进程重置 share 状态
                ModuleManager.getService(IWebViewService::class.java)?.handleWebSyncAction(
                    this,
                    0,
                    "shareActivityFinish",
                    null
                )
                ProcessUtils.killCurrentProcess()
            }
            // Runs whenever the stack empties outside a recreation, then is cleared so it fires at
            // most once per assignment.
            ActivityStack.exitCallback?.onExit()
            ActivityStack.exitCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The fragment sees every result first, whatever the process or result code.
        supportFragmentManager.findFragmentById(R.id.web_main_container)?.onActivityResult(requestCode, resultCode, data);
        val processName: String = ProcessUtils.getProcessName(this)
        // 针对分声带 webview 进程时，finish 成功
        if (processName.contains("webview")
            && resultCode == closeResultCode
        ) {
            // Returning here means a close result in the webview process never reaches the share
            // handling.
            finish()
            return
        }
        // 针对 webview 的第二进程 activity 有分享的情况，result 返回主进程处理回调
        handleShareResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionMediator.dispatchPermissionResult(
            this,
            requestCode,
            permissions,
            grantResults,
            getString(R.string.gsdk_webview_upload_permission_file_video)
        )
    }

    private fun handleShareResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // The share service is looked up by name at run time. A missing class, method or
            // service, or an exception thrown inside the call, ends in the catch and is only
            // logged.
            val shareClass = Class
                .forName("com.bytedance.ttgame.module.share.api.IShareService") as Class<IModuleApi>
            shareClass.getDeclaredMethod(
                "handleShareResultOnActivityResult",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Intent::class.java
            ).invoke(ModuleManager.getService(shareClass), requestCode, resultCode, data)
            val processName: String = ProcessUtils.getProcessName(this)
            if (processName.contains("webview")) {
                // In the webview process the bundle from the "result" extra is also passed on. It
                // is null when data or the extra is absent.
                val bundle: Bundle? = data?.getBundleExtra("result")
                shareClass.getMethod(
                    "setWebShareBridgeResult",
                    Int::class.javaPrimitiveType,
                    Bundle::class.java
                ).invoke(ModuleManager.getService(shareClass), requestCode, bundle)
            }
        } catch (t: Exception) {
            Timber.tag("gsdk_webview").d("can not invoke shareService handleShareResultOnActivityResult")

        }
    }

    private fun setupWindowFlags() {
        // Lets content extend into the display cutout on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val decorView: View = window.decorView
            decorView.systemUiVisibility = 8
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val decorView: View = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.decorView.systemUiVisibility =
                (window.decorView.systemUiVisibility
                        or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            window.statusBarColor = Color.TRANSPARENT
        } else {
            // API 19 to 22 get an immersive, translucent status bar instead, since the
            // light-status-bar flag needs API 23.
            val decorView: View = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}
