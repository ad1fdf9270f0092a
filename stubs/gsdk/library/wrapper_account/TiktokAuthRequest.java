// Stand-in for the TikTok sign-in SDK's authorization request and its builder.
package gsdk.library.wrapper_account;

import java.util.Set;

public class TiktokAuthRequest {
    public Set<String> scopes;
    public String state;
    public String callerLocalEntry;

    public class Builder {
        public Builder setScopes(Set<String> value) {
            scopes = value;
            return this;
        }

        public Builder setState(String value) {
            state = value;
            return this;
        }

        public Builder setCallerLocalEntry(String value) {
            callerLocalEntry = value;
            return this;
        }

        public TiktokAuthRequest build() {
            return TiktokAuthRequest.this;
        }
    }
}
