/*
 * The states a request can be in: pending, succeeded, canceled or failed.
 */
package gsdk.library.wrapper_net;

public enum RequestStatus {
    IO_PENDING, SUCCESS, CANCELED, FAILED
}
