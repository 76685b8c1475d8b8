/*
 * Holds the permission name strings for this app's cloud-to-device messages and the status bar.
 */
package com.elberen.tcc;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.elberen.tcc.permission.C2D_MESSAGE";
		public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
	}
}
