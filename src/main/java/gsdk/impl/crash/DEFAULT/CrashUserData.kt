/*
 * Supplies extra key-value fields that a crash reporter attaches to reports, filling one shared
 * map that callers receive by reference. Build facts and the ABI are set once in the constructor.
 * The root flag is added on every report. Memory, file-descriptor and thread counts are refreshed
 * only for Java, launch and native crashes.
 */
package gsdk.impl.crash.DEFAULT

import com.bytedance.crash.AttachUserData
import com.bytedance.crash.CrashType
import com.bytedance.ttgame.library.module_manager.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.sdk.module.utils.DeviceInfo

import java.util.HashMap

class CrashUserData : AttachUserData {
    private val userData: MutableMap<String, String> = HashMap<String, String>()

    /**
     * Empty means not yet known; addRootInfo fills it on first use, and setRoot can preset it.
     */
    private var rootValue = ""

    init {
        userData["git_sha"] = "061b7bc"
        userData["git_branch"] = "release_3.8.0.0"
        userData["abi"] = System.getProperty("os.arch") ?: ""

        // The SDK config service must be registered before construction, or the !! throws.
        userData["sdkVersion"] = ModuleManager.getService(IGameSdkConfigService::class.java)!!.sdkVersion
    }

    override fun getUserData(crashType: CrashType?): MutableMap<String, String> {
        if (crashType == CrashType.JAVA || crashType == CrashType.LAUNCH || crashType == CrashType.NATIVE) {
            addThreadOomInfo()
        }
        addRootInfo()
        // Returns the live map, so fields from earlier calls stay present, including OOM fields
        // left by a previous Java crash.
        return userData
    }

    fun getAttachedData(): MutableMap<String, String> {
        return userData
    }

    fun setRoot(root: String) {
        rootValue = root
    }

    fun getRoot(): String {
        return rootValue
    }

    private fun addRootInfo() {
        if (rootValue.isEmpty()) {
            // Computed once; later reports reuse the stored "true" or "false" string.
            rootValue = DeviceInfo.isRooted().toString()
        }
        userData["root"] = rootValue
    }

    private fun addThreadOomInfo() {
        val oomModel: DeviceInfo.ThreadOOMInfo = DeviceInfo.getThreadOOMInfo()
        userData["vmPeak"] = oomModel.vmPeak.toString()
        userData["vmSize"] = oomModel.vmSize.toString()
        userData["fdCount"] = oomModel.fdCount.toString()
        userData["maxFdCount"] = oomModel.maxFdCount.toString()
        userData["threadCount"] = oomModel.threadCount.toString()
    }
}
