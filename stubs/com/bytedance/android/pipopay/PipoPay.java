// Stand-in for the PipoPay SDK: its service config (the user check switch b().m, the current user b().k,
// the event monitor b().h) and its HTTP client for the pay server, whose base URL SdkConfig.payServerUrl
// holds.
package com.bytedance.android.pipopay;

import com.bytedance.ttgame.library.module_manager.ModuleManager;
import com.bytedance.ttgame.main.internal.IGameSdkConfigService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

public final class PipoPay {
    private static final PipoPay SERVICE = new PipoPay();
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final Gson GSON = new Gson();

    private final Config config = new Config();

    public static PipoPay getPipoPayService() {
        return SERVICE;
    }

    public Config b() {
        return config;
    }

    public static class Config {
        /** Whether each pay step checks that the pay's user is the current user. */
        public boolean m;
        public User k = () -> "";
        public Monitor h = (event, category, metric, extra) -> { };
    }

    public interface User {
        String a();
    }

    public interface Monitor {
        void a(String event, JSONObject category, JSONObject metric, JSONObject extra);
    }

    /** Posts a form to the pay server and reads its JSON answer. Blocks: call it off the main thread. */
    public <T> T post(String path, Map<String, String> form, Class<T> type) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                body.add(e.getKey(), e.getValue());
            }
        }
        Request request = new Request.Builder().url(serverUrl() + path).post(body.build()).build();
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("pay server answered HTTP " + response.code());
            }
            return GSON.fromJson(response.body().string(), type);
        }
    }

    private static String serverUrl() {
        String url = ModuleManager.INSTANCE.getService(IGameSdkConfigService.class).getSdkConfig().getPayServerUrl();
        return url.endsWith("/") ? url : url + "/";
    }
}
