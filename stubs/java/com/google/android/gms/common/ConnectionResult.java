package com.google.android.gms.common;

/**
 * Stand-in for Google Play services on the device: the two result codes the app meets.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
