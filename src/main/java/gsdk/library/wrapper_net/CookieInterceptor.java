/*
 * Runs as an OkHttp interceptor that bridges each call to the process-wide default CookieHandler.
 * Before the call proceeds, the request's headers and URI go to the handler, and any cookie-type
 * values it returns are joined and set on a rebuilt request. After the chain returns, every
 * response header goes back to the handler under the same URI so it can store new cookies. The
 * response itself is returned unchanged. With no default handler installed, cookies are neither
 * attached nor stored.
 */
package gsdk.library.wrapper_net;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CookieInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        URI uri;
        // HttpUrl.uri() can throw for some URLs. In that case the URI is built from the URL's
        // string form by UriUtils.toUri, and that same URI is then used for both get and put.
        try {
            uri = request.url().uri();
        } catch (Exception e) {
            uri = UriUtils.toUri(request.url().toString());
        }

        Request.Builder builder = request.newBuilder();
        CookieHandler cookieHandler = CookieHandler.getDefault();
        Headers systemHeaders = request.headers();
        // Attach the cookies stored for this URI to the outgoing request
        try {
            // CookieHandler.get takes a map from header name to values, so each request header
            // name is mapped to all of its values.
            Map<String, List<String>> headers = new HashMap<>();
            if (systemHeaders != null) {
                Set<String> strings = systemHeaders.names();
                if (strings != null && !strings.isEmpty()) {
                    for (String key : strings) {
                        headers.put(key, systemHeaders.values(key));
                    }
                }
            }
            Map<String, List<String>> cookies = null;
            try {
                if (cookieHandler != null) {
                    cookies = cookieHandler.get(uri, headers);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (cookies != null && cookies.size() > 0) {
                for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
                    String key = entry.getKey();
                    StringBuilder cookieBuilder = new StringBuilder();
                    // Only Cookie, Cookie2 and X-SS-Cookie entries are applied, matched
                    // case-insensitively. Their values are joined in order, so [a=1, b=2] becomes
                    // "a=1; b=2", and header() replaces any value the request already had under
                    // that name.
                    if ("X-SS-Cookie".equalsIgnoreCase(key)
                            || "Cookie".equalsIgnoreCase(key)
                            || "Cookie2".equalsIgnoreCase(key)) {
                        if (!entry.getValue().isEmpty()) {
                            int i = 0;
                            for (String cookie : entry.getValue()) {
                                if (i > 0) {
                                    cookieBuilder.append("; ");
                                }
                                cookieBuilder.append(cookie);
                                i++;
                            }
                            builder.header(key, cookieBuilder.toString());
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            request = builder.build();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Response response = chain.proceed(request);

        // Response headers are copied the same way so the handler sees every Set-Cookie value. A
        // failing put is only printed and does not affect the returned response.
        Map<String, List<String>> receivedHeaders = new HashMap<>();
        Headers responseHeaders = response.headers();
        if (responseHeaders != null) {
            Set<String> strings = responseHeaders.names();
            if (strings != null && !strings.isEmpty()) {
                for (String key : strings) {
                    receivedHeaders.put(key, responseHeaders.values(key));
                }
            }
        }

        try {
            if (cookieHandler != null) {
                cookieHandler.put(uri, receivedHeaders);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }
}
