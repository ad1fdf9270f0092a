// Stand-in for OkHttp's Connection under its obfuscated name: wraps okhttp3.Connection.
package gsdk.library.wrapper_net;

import java.net.Socket;

import okhttp3.Connection;

public final class kg {

    private final Connection connection;

    public kg(Connection connection) {
        this.connection = connection;
    }

    public Socket b() {
        return connection.socket();
    }
}
