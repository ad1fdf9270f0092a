// Stand-in for the utility library's password encoding (class name as its maker obfuscated it):
// j turns a password into the form sent to the passport server, the hex SHA-256 of its UTF-8 bytes.
package gsdk.library.wrapper_utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class z {
    private z() {
    }

    public static String j(String password) {
        if (password == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
