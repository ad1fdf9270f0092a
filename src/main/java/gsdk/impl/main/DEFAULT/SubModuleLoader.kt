/*
 * Starts a named sub-module by reflection. The name picks a BootTask class from a fixed map, and
 * its SubModuleContext constructor is looked up. It is then given the application context and the
 * SDK config, and doInit runs on the calling thread.
 */
package gsdk.impl.main.DEFAULT

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.library.boot_manager.BootTask
import com.bytedance.ttgame.library.boot_manager.SubModuleContext

object SubModuleLoader {
    
    // 存储所有子模块任务类的映射
    private val TASK_CLASSES: Map<String, Class<out BootTask>> = mapOf(
        "abtest" to com.bytedance.ttgame.module.abtest.Task::class.java,
        "gameinfo" to com.bytedance.ttgame.module.gameinfo.Task::class.java,
        "godzilla" to com.bytedance.ttgame.module.godzilla.Task::class.java,
        "redpacket" to com.bytedance.ttgame.module.redpacket.Task::class.java,
        "secure" to com.bytedance.ttgame.module.secure.Task::class.java,
        "gpm" to com.bytedance.ttgame.module.gpm.Task::class.java
    )
    
    fun initModule(name: String, appContext: Context, sdkConfig: SdkConfig) {
        // An unknown name fails the non-null assertion, and a class without a public
        // SubModuleContext constructor makes getConstructor throw.
        val taskClass = TASK_CLASSES[name]!!
        val constructor = taskClass.getConstructor(SubModuleContext::class.java)
        val subModuleContext = SubModuleContext(appContext.applicationContext, sdkConfig)
        val task = constructor.newInstance(subModuleContext)
        task.doInit()
    }
}
