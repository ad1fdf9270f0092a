// Stand-in for the passport SDK's HTTP response as the app's network hook returns it.
package gsdk.library.wrapper_account;

import java.util.List;

public class NetworkResponse {
    private final int statusCode;
    private final List<NetworkHeader> headers;
    private final String body;

    public NetworkResponse(String url, int statusCode, List<NetworkHeader> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<NetworkHeader> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
