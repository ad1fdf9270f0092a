package gsdk.library.wrapper_net;

/**
 * One redirect hop: its status code, the method of the redirected request and the Location header.
 */
public class RedirectInfo {
    public int statusCode = -1;
    public String method;
    public String location = "";
}
