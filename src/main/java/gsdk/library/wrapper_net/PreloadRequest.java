/*
 * A waiting preload request for a key, stamped with its creation time in milliseconds. compareTo
 * orders newer requests first. Requests made in the same millisecond compare as equal, so a sorted
 * set keeps only one of them.
 */
package gsdk.library.wrapper_net;

import java.io.Serializable;

public class PreloadRequest implements Serializable, Comparable {

    private String key;
    private long timestamp;
    private boolean preload;
    public PreloadCallback callback;

    @Override
    public int compareTo(Object o) {
        return this.compareTimestamp((PreloadRequest) o);
    }

    public PreloadRequest(String key, PreloadCallback callback, boolean preload) {
        this.key = key;
        this.callback = callback;
        this.timestamp = System.currentTimeMillis();
        this.preload = preload;
    }

    /**
     * Example: this 1000, other 900 gives -1, so this sorts first.
     */
    public int compareTimestamp(PreloadRequest other) {
        if (other.timestamp == this.timestamp) {
            return 0;
        } else {
            return other.timestamp < this.timestamp ? -1 : 1;
        }
    }

    public String getKey() {
        return key;
    }

    public boolean isPreload() {
        return preload;
    }
}
