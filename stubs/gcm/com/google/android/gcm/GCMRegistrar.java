/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves. It is not Google's
 * code: it keeps the same calls that TCC makes, and stands in for the push service and the
 * device's part of it too. register and unregister hand their answer to the app's
 * GCMIntentService as the push service would; the host (Android, or Robolectric and its caller
 * here) runs that service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	/** Throws UnsupportedOperationException on a device too old for GCM (before Android 2.2). */
	public static void checkDevice( Context context )
	{
		// Only the API level is checked here; the library's checkDevice also throws when the
		// Google Services Framework package is missing.
		if( Build.VERSION.SDK_INT < 8 )
		{
			throw new UnsupportedOperationException( "Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")" );
		}
	}

	/** Throws IllegalStateException when the app does not declare its C2D_MESSAGE permission. */
	public static void checkManifest( Context context )
	{
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try
		{
			context.getPackageManager().getPermissionInfo( permission, 0 );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			throw new IllegalStateException( "Application does not define permission " + permission );
		}
	}

	/** The stand-in holds no receiver, so there is nothing to release. */
	public static void onDestroy( Context context )
	{
	}

	/** The registration id, or "" while the app is not registered. */
	public static String getRegistrationId( Context context )
	{
		// This returns the stored id even after the app's version changes; the library then gives
		// "" so the app registers again.
		return preferences( context ).getString( PROPERTY_REG_ID, "" );
	}

	/**
	 * The push service's part: the id is made from the package and the senders, so the same app
	 * and senders always get the same id, and it is sent to the app's GCMIntentService.
	 */
	public static void register( Context context, String... senderIds )
	{
		String seed = context.getPackageName() + "/" + TextUtils.join( ",", senderIds );
		Intent intent = serviceIntent( context, ACTION_REGISTRATION );
		intent.putExtra( EXTRA_REGISTRATION_ID, UUID.nameUUIDFromBytes( seed.getBytes() ).toString() );
		context.startService( intent );
	}

	public static void unregister( Context context )
	{
		Intent intent = serviceIntent( context, ACTION_REGISTRATION );
		intent.putExtra( EXTRA_UNREGISTERED, context.getPackageName() );
		context.startService( intent );
	}

	public static void setRegisteredOnServer( Context context, boolean flag )
	{
		preferences( context ).edit().putBoolean( PROPERTY_ON_SERVER, flag ).commit();
	}

	static void setRegistrationId( Context context, String regId )
	{
		preferences( context ).edit().putString( PROPERTY_REG_ID, regId ).commit();
	}

	private static Intent serviceIntent( Context context, String action )
	{
		Intent intent = new Intent( action );
		intent.setClassName( context, context.getPackageName() + ".GCMIntentService" );
		return intent;
	}

	private static SharedPreferences preferences( Context context )
	{
		return context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
	}
}
