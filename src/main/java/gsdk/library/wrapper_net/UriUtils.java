package gsdk.library.wrapper_net;

import java.net.URI;
import java.net.URL;

public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Parses a URL string leniently: characters URI rejects are quoted. Null if it is no URL.
     */
    public static URI toUri(String url) {
        try {
            URL u = new URL(url);
            return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
        } catch (Exception e) {
            return null;
        }
    }
}
