// Stand-in for the network library's retrofit2 client.Response: the raw HTTP answer.
package com.bytedance.retrofit2.client;

import java.util.List;

public class Response {
    private final String url;
    private final int status;
    private final List<Header> headers;

    public Response(String url, int status, List<Header> headers) {
        this.url = url;
        this.status = status;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public List<Header> getHeaders() {
        return headers;
    }
}
