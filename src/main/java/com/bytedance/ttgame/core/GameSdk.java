/*
 * Starts the SDK by putting its settings in place and registering its services with ModuleManager,
 * in a fixed order. The config service goes first and is later passed to the Retrofit service.
 * After it come the cache service over a composite storage, AppLog, the main internal and
 * monitor-log services, network setup, crash user data (attached once per process), each named sub
 * module in turn, and finally the account and web view services. The method is static and
 * synchronized, so two starts cannot interleave.
 */
package com.bytedance.ttgame.core;

import android.content.Context;

import com.bytedance.crash.CrashReports;
import com.bytedance.crash.CrashType;
import com.bytedance.ttgame.core.scheduler.SchedulerService;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.main.internal.cache.ICacheService;
import com.bytedance.ttgame.main.internal.net.IRetrofitService;
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService;
import com.bytedance.ttgame.module.webview.WebViewService;
import com.bytedance.ttgame.module.webview.api.IWebViewService;
import com.bytedance.ttgame.rocketapi.account.IAccountService;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;

import java.util.Arrays;
import java.util.Collections;

import gsdk.impl.core.DEFAULT.CompositeStorage;
import gsdk.impl.core.DEFAULT.KevaStorage;
import gsdk.impl.core.DEFAULT.ServerUrls;
import gsdk.impl.core.DEFAULT.SharedPrefsStorage;
import gsdk.impl.crash.DEFAULT.CrashUserData;
import gsdk.impl.main.DEFAULT.CacheService;
import gsdk.impl.main.DEFAULT.GameSdkConfigService;
import gsdk.impl.main.DEFAULT.MainInternalService;
import gsdk.impl.main.DEFAULT.RetrofitService;
import gsdk.impl.main.DEFAULT.SdkMonitorLogService;
import gsdk.impl.main.DEFAULT.SdkNetConfigProvider;
import gsdk.impl.main.DEFAULT.SubModuleLoader;
import gsdk.library.tt_sdk_account_impl.AccountServiceImpl;
import gsdk.library.wrapper_applog.AppLogHelper;
import gsdk.library.wrapper_net.HostPreloadManager;
import gsdk.library.wrapper_net.Ipv6Detector;

/** The SDK's start: the one call a game makes before it uses any service of the SDK. */
public final class GameSdk {
    /**
     * SubModuleLoader.initModule is called for each of these names, in array order.
     */
    static final String[] MODULES = {"godzilla", "gpm", "gameinfo", "abtest", "redpacket", "secure"};
    /**
     * This is static, so it outlives a single start; a non-null value means the crash data is
     * already attached.
     */
    private static CrashUserData crashUserData;

    private GameSdk() {
    }

    public static synchronized void start(Context context, SdkConfig config) {
        // The application context is used so that services created here do not keep the passed
        // context alive when it is an activity.
        Context app = context.getApplicationContext();
        // The account server URL is placed in a static field before any service is created.
        ChannelConstants.BSDK_SERVER_URL = config.accountServerUrl;

        GameSdkConfigService configService = new GameSdkConfigService(config);
        ModuleManager.INSTANCE.registerService(IGameSdkConfigService.class, configService);

        // The composite wraps a KevaStorage together with a one-element list holding a
        // SharedPrefsStorage.
        CompositeStorage storage = new CompositeStorage(new KevaStorage(),
                Collections.singletonList(new SharedPrefsStorage()));
        // Only the settings repo is named at init, and the composite gets the shared single-thread
        // background executor; the cache service is registered over it only after init has been
        // called.
        storage.init(app, Arrays.asList(ICacheService.SETTINGS_REPO),
                SchedulerService.getInstance().getExecutor(SchedulerService.TYPE_BACKGROUND));
        ModuleManager.INSTANCE.registerService(ICacheService.class, new CacheService(storage));

        AppLogHelper.init(app, ServerUrls.INSTANCE.getHosts());
        ModuleManager.INSTANCE.registerService(IMainInternalService.class, new MainInternalService(app, config));
        ModuleManager.INSTANCE.registerService(ISdkMonitorLogService.class, new SdkMonitorLogService());
        // With a null address, setProbeAddress is never called, so the detector keeps the address
        // it already has.
        if (config.ipv6ProbeAddress != null) {
            Ipv6Detector.setProbeAddress(config.ipv6ProbeAddress);
        }
        HostPreloadManager.getInstance().init(new SdkNetConfigProvider(app, config));
        ModuleManager.INSTANCE.registerService(IRetrofitService.class, new RetrofitService(configService));

        // Only the first start attaches the data; later starts reuse it instead of attaching a
        // second time.
        if (crashUserData == null) {
            crashUserData = new CrashUserData();
            // The same CrashUserData object is attached for Java, launch and native crashes.
            for (CrashType type : new CrashType[]{CrashType.JAVA, CrashType.LAUNCH, CrashType.NATIVE}) {
                CrashReports.addAttachUserData(crashUserData, type);
            }
        }
        for (String module : MODULES) {
            SubModuleLoader.INSTANCE.initModule(module, app, config);
        }

        // The account and web view services are registered last, after every sub module has been
        // initialised.
        ModuleManager.INSTANCE.registerService(IAccountService.class, new AccountServiceImpl());
        ModuleManager.INSTANCE.registerService(IWebViewService.class, new WebViewService());
    }
}
