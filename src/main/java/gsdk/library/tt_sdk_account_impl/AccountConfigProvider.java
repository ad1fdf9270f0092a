/*
 * Adapts the host's network, logging and security services to the INetworkConfig interface that
 * AccountSdk receives at init. Requests from the account SDK reach the NetworkExecutor. There,
 * headers are converted to retrofit Headers, each request is sent synchronously through a new
 * retrofit instance for its url via AuthorizeApi, and the reply is converted back into a
 * NetworkResponse. Monitor events go to the main internal service's log, and user and device ids
 * go to the app log helpers. The remaining methods return fixed feature flags and newly built
 * security providers.
 */
package gsdk.library.tt_sdk_account_impl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.bytedance.ttgame.main.internal.net.IRetrofitService;
import com.bytedance.ttgame.sdk.module.account.api.AuthorizeApi;
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants;
import com.bytedance.ttgame.sdk.module.utils.CertDateInvalidUtlis;

import gsdk.library.wrapper_account.INetworkConfig;
import gsdk.library.wrapper_account.MonitorReporter;
import gsdk.library.wrapper_account.NetworkExecutor;
import gsdk.library.wrapper_account.NetworkHeader;
import gsdk.library.wrapper_account.NetworkResponse;
import gsdk.library.wrapper_account.IBdTuringProvider;
import gsdk.library.wrapper_account.ISecurityProvider;
import gsdk.library.wrapper_applog.AppLogDeviceInfo;
import gsdk.library.wrapper_applog.AppLogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AccountConfigProvider implements INetworkConfig {
    /**
     * Whatever context the constructor receives is returned unchanged by getApplicationContext.
     */
    private Context context;

    public AccountConfigProvider(Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public String host() {
        // Requests target the passport host that ChannelConstants resolves each time this is
        // called.
        return ChannelConstants.getHostToPassport();
    }

    @Nullable
    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Nullable
    @Override
    public NetworkExecutor getNetwork() {
        // Every call builds a new executor that holds no state beyond the enclosing provider.
        return new NetworkExecutor() {
            @Nullable
            @Override
            public NetworkResponse executeGet(int i, @NonNull String url, @Nullable List<NetworkHeader> networkHeaders) throws Exception {
                List<Header> headerList = toHeaders(networkHeaders);
                IRetrofitService retrofitService = ModuleManager.INSTANCE.getService(IRetrofitService.class);
                // A fresh retrofit client is created for each request with the full url as its
                // base, and the same url is passed again to the API method. The int argument is
                // not used.
                Call<String> call = retrofitService.createNewRetrofit(url)
                        .create(AuthorizeApi.class)
                        .ttAccountWithPassportGet(true,
                        url, null, headerList, null);
                // execute runs the request on the calling thread, and any exception it throws
                // propagates to the SDK through the declared throws clause.
                return toNetworkResponse(call.execute());
            }

            @Nullable
            @Override
            public NetworkResponse executePost(int i, @NonNull String url, @Nullable Map<String, String> map, @Nullable List<NetworkHeader> networkHeaders) throws Exception {
                List<Header> headerList = toHeaders(networkHeaders);
                IRetrofitService retrofitService = ModuleManager.INSTANCE.getService(IRetrofitService.class);

                // The map and the converted headers go straight to the post call. As with GET, a
                // new client is built per request and the int argument is ignored.
                Call<String> call = retrofitService.createNewRetrofit(url)
                        .create(AuthorizeApi.class)
                        .ttAccountWithPassportPost(
                                true,
                                url,
                                headerList,
                                map);
                return toNetworkResponse(call.execute());
            }

            @Nullable
            @Override
            public NetworkResponse postFile(int i, @NonNull String url, @Nullable Map<String, String> map, @NonNull String fileKey, @NonNull String file, @Nullable List<NetworkHeader> headers) throws Exception {
                return null;
            }

            @Override
            public int checkResponseException(Context context, Throwable throwable) {
                // A null throwable gives 0. Otherwise its message is checked by
                // CertDateInvalidUtlis: a match gives -100030 and anything else gives 0.
                int code = 0;
                if(throwable != null) {
                    String error = throwable.getMessage();
                    if(CertDateInvalidUtlis.isCertDateInvalid(error)) {
                        code = -100030;
                    }
                }
                return code;
            }
        };
    }

    @Nullable
    @Override
    public MonitorReporter getMonitor() {
        return new MonitorReporter() {
            @Override
            public void onEvent(@NonNull String tag, @Nullable JSONObject jsonObject) {
                // Every SDK event is forwarded, with its tag and JSON payload unchanged, to the
                // main service's sendLog.
                ModuleManager.INSTANCE.getService(IMainInternalService.class).sendLog(tag,jsonObject);
            }

            @Override
            public void setAppLogInfo(long userId, @NonNull String deviceId) {
                // Keeps the app log's user id and device id in step with the values the account
                // SDK reports.
                AppLogHelper.setUserId(userId);
                AppLogDeviceInfo.setDeviceId(deviceId);
            }
        };
    }

    @Nullable
    @Override
    public IBdTuringProvider getIBdTruing() {
        // A new TuringVerifyImpl is returned on every call, just as a new AccountSecurityImpl is
        // returned by getISec.
        return new TuringVerifyImpl();
    }

    @Nullable
    @Override
    public ISecurityProvider getISec() {
        return new AccountSecurityImpl();
    }

    /**
     * Fixed flags: the SDK does not save login info, local test mode is off, secure captcha is on
     * and multiple logins are supported.
     */
    @Override
    public boolean isSaveLoginInfo() {
        return false;
    }

    @Override
    public boolean isLocalTest() {
        return false;
    }

    @Override
    public boolean isSecureCaptchaEnabled() {
        return true;
    }

    @Override
    public boolean isSupportMultiLogin() {
        return true;
    }

    /**
     * Copies each NetworkHeader name and value into a retrofit Header, keeping the original order.
     * No headers give an empty list.
     */
    private List<Header> toHeaders(List<NetworkHeader> networkHeaders) {
        List<Header> headerList = new ArrayList<>();
        if (networkHeaders == null) {
            return headerList;
        }
        for(int i = 0; i < networkHeaders.size(); i ++) {
            NetworkHeader networkHeader = networkHeaders.get(i);
            Header header = new Header(networkHeader.getName(),
                    networkHeader.getValue());

            headerList.add(header);
        }

        return headerList;
    }

    /**
     * Returns null for a null SsResponse. Without a raw response, url is "" and status is -1. Null
     * entries in the header list are skipped.
     */
    private NetworkResponse toNetworkResponse(SsResponse<String> ssResponse) {
        if(ssResponse != null) {
            String url = "";
            int statusCode = -1;
            if(ssResponse.raw() != null) {
                url = ssResponse.raw().getUrl();
                statusCode = ssResponse.raw().getStatus();
            }

            List<NetworkHeader> networkHeaders = new ArrayList<>();
            List<Header> headers = ssResponse.headers();
            if(headers != null && headers.size() > 0) {
                for(Header header:headers) {
                    if(header == null) continue;

                    NetworkHeader networkHeader = new NetworkHeader(header.getName(),
                            header.getValue());
                    networkHeaders.add(networkHeader);
                }
            }

            return new NetworkResponse(url,
                    statusCode,
                    networkHeaders,
                    ssResponse.body());
        }
        return null;

    }
}
