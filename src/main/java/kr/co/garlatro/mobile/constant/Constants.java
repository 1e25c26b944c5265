/*
 * Holds the error codes that location lookups report to their callbacks.
 */
package kr.co.garlatro.mobile.constant;

public final class Constants {

    public static enum LocationError { PROVIDER_DISABLE, TIMEOUT, NETWORK_DISCONNECTED }
}
