/*
 * Kind of TLS handshake a request used; RequestMetrics holds UNKNOWN until another value is set.
 */
package gsdk.library.wrapper_net;

public enum HandshakeType {
    UNKNOWN, HANDSHAKE_FULL, HANDSHAKE_RESUME
}
