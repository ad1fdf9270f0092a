// Stand-in for the network library's retrofit2: turns API interfaces into HTTP calls made with
// OkHttp; bodies are form-encoded, answers are read as text or parsed from JSON with Gson.
package com.bytedance.retrofit2;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.client.Response;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.QueryMap;
import com.bytedance.retrofit2.http.Url;
import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Retrofit {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Gson GSON = new Gson();

    private final String baseUrl;
    private final OkHttpClient client;
    private final Supplier<Map<String, String>> commonParams;

    public Retrofit(String baseUrl, OkHttpClient client, Supplier<Map<String, String>> commonParams) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.commonParams = commonParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    return new OkCall<>(buildRequest(method, args), responseType(method));
                });
    }

    private Request buildRequest(Method method, Object[] args) {
        GET get = method.getAnnotation(GET.class);
        POST post = method.getAnnotation(POST.class);
        String path = get != null ? get.value() : post != null ? post.value() : "";
        String fullUrl = null;
        boolean addCommon = false;
        List<String[]> query = new ArrayList<>();
        FormBody.Builder form = new FormBody.Builder();
        Request.Builder request = new Request.Builder();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            for (Annotation a : annotations[i]) {
                if (a instanceof Url) {
                    fullUrl = (String) arg;
                } else if (a instanceof AddCommonParam) {
                    addCommon = Boolean.TRUE.equals(arg);
                } else if (a instanceof QueryMap && arg != null) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) arg).entrySet()) {
                        if (e.getValue() != null) query.add(new String[]{String.valueOf(e.getKey()), String.valueOf(e.getValue())});
                    }
                } else if (a instanceof FieldMap && arg != null) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) arg).entrySet()) {
                        if (e.getValue() != null) form.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                } else if (a instanceof HeaderList && arg != null) {
                    for (Header h : (List<Header>) arg) {
                        if (h != null) request.addHeader(h.getName(), h.getValue());
                    }
                }
            }
        }
        HttpUrl base = HttpUrl.get(fullUrl != null ? fullUrl : baseUrl);
        HttpUrl url = fullUrl != null || path.isEmpty() ? base : base.resolve(path);
        HttpUrl.Builder urlBuilder = url.newBuilder();
        if (addCommon && commonParams != null) {
            for (Map.Entry<String, String> e : commonParams.get().entrySet()) {
                if (e.getValue() != null) urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        for (String[] q : query) {
            urlBuilder.addQueryParameter(q[0], q[1]);
        }
        request.url(urlBuilder.build());
        if (post != null) {
            request.post(form.build());
        }
        return request.build();
    }

    private static Type responseType(Method method) {
        Type type = method.getGenericReturnType();
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
    }

    private class OkCall<T> implements Call<T> {
        private final okhttp3.Call call;
        private final Type type;

        OkCall(Request request, Type type) {
            this.call = client.newCall(request);
            this.type = type;
        }

        @Override
        @SuppressWarnings("unchecked")
        public SsResponse<T> execute() throws Exception {
            try (okhttp3.Response response = call.execute()) {
                List<Header> headers = new ArrayList<>();
                for (kotlin.Pair<? extends String, ? extends String> h : response.headers()) {
                    headers.add(new Header(h.getFirst(), h.getSecond()));
                }
                String text = response.body() != null ? response.body().string() : null;
                T body = null;
                if (text != null && !text.isEmpty()) {
                    if (type == String.class) {
                        body = (T) text;
                    } else {
                        try {
                            body = GSON.fromJson(text, type);
                        } catch (RuntimeException e) {
                            if (response.isSuccessful()) throw e;
                        }
                    }
                }
                return new SsResponse<>(new Response(response.request().url().toString(), response.code(), headers), body);
            }
        }

        @Override
        public void enqueue(Callback<T> callback) {
            Handler main = new Handler(Looper.getMainLooper());
            EXECUTOR.execute(() -> {
                try {
                    SsResponse<T> response = execute();
                    main.post(() -> callback.onResponse(this, response));
                } catch (Throwable t) {
                    main.post(() -> callback.onFailure(this, t));
                }
            });
        }

        @Override
        public void cancel() {
            call.cancel();
        }
    }
}
