/*
 * Stateless helper that appends key/value pairs, in text order, to a list supplied by the caller,
 * with both separators matched as literal text.
 */
package gsdk.library.wrapper_net;

import android.text.TextUtils;
import android.util.Pair;

import java.util.List;
import java.util.regex.Pattern;

public final class KeyValueParser {

    private KeyValueParser() {
    }

    /**
     * Splits "k1=v1;k2=v2" into pairs in order. False for empty text or a part without a key.
     */
    public static boolean parse(String text, String pairSeparator, String keyValueSeparator,
                                List<Pair<String, String>> out) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Pattern.quote lets separators such as "." or "|" split literally instead of acting as
        // regex syntax.
        for (String part : text.split(Pattern.quote(pairSeparator))) {
            // Blank parts are skipped, so "a=1;;b=2" and "a=1;" both parse.
            if (part.trim().isEmpty()) {
                continue;
            }
            int index = part.indexOf(keyValueSeparator);
            // An index of 0 means an empty key ("=v") and -1 means no separator ("abc"); pairs
            // added before the failure stay in out, so "a=1;b" leaves (a,1) and returns false.
            if (index <= 0) {
                return false;
            }
            // Only the first separator splits, so "k=a=b" gives ("k", "a=b"); keys and values are
            // trimmed.
            out.add(new Pair<>(part.substring(0, index).trim(),
                    part.substring(index + keyValueSeparator.length()).trim()));
        }
        return true;
    }
}
