// Stand-in for Google Play services' ConnectionResult, which needs the Google Play services app:
// the type of onConnectionFailed's argument. The stand-in client never fails to connect.
package com.google.android.gms.common;

/**
 * Empty here; the real ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
