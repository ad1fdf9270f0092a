package gsdk.library.wrapper_net;

/**
 * Outcome of preloading one host: the cached entry, or the error that prevented it.
 */
public class PreloadResult {
    public final String host;
    public final HostEntry entry;
    public final Exception error;

    public PreloadResult(String host, HostEntry entry, Exception error) {
        this.host = host;
        this.entry = entry;
        this.error = error;
    }

    public boolean isSuccess() {
        return entry != null;
    }
}
