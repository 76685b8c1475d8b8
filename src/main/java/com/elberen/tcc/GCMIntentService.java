package com.elberen.tcc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

/**
 * Receives GCM callbacks for this app. Registration changes are reported to the server along with
 * the key from setKey. Incoming messages become a notification only while the "notifications"
 * preference is on.
 */
public class GCMIntentService extends GCMBaseIntentService
{

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Static because the framework creates the service instance. updatePreferences in
	 * MainMenuActivity sets it before calling register, so it stays null until then.
	 */
	private static String _key = null;

	public static void setKey( String key )
	{
		_key = key;
	}
	
	public GCMIntentService()
	{
		super( SENDER_ID );
	}

	@Override
	protected void onError( Context context, String errorId )
	{
		Toast.makeText( context, errorId, Toast.LENGTH_LONG ).show();
	}

	@Override
	protected void onMessage( Context context, Intent intent )
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		// A missing preference counts as enabled, the same default that
		// MainMenuActivity.updatePreferences uses.
		boolean notifications = preferences.getBoolean( "notifications", true );
	
		// if they're accepting notifications
		if( notifications == true )
		{
			// we need a PendingIntent so that the notification can launch our
			// application
			Intent notificationIntent = new Intent( context, MainMenuActivity.class );
			PendingIntent contentIntent = PendingIntent.getActivity( context, 0, notificationIntent, 0 );
			
			// now, create the notification
			NotificationManager notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
			NotificationCompat.Builder builder = new NotificationCompat.Builder( this );
			// Title, text and ticker come from the message extras "title", "text" and "ticker". A
			// missing extra gives null.
			builder.setContentTitle( intent.getStringExtra( "title" ) );
			builder.setContentText( intent.getStringExtra( "text" ) );
			builder.setSmallIcon( R.drawable.ic_launcher );
			builder.setWhen( System.currentTimeMillis() );
			builder.setContentIntent( contentIntent );
			builder.setTicker( intent.getStringExtra( "ticker" ) );
			// The notification is dismissed when tapped. Every message reuses the same
			// notification id, so it replaces the previous one.
			builder.setAutoCancel( true );
			
			// convert the builder to a notification object
			Notification notification = builder.getNotification();
			
			// send the notification
			notificationManager.notify( 1, notification );
		}
	}

	/**
	 * The registered-on-server flag is set only when the reply has "result" true. A failed or null
	 * reply leaves the flag unchanged.
	 */
	@Override
	protected void onRegistered( Context context, String regId )
	{
		// whenever we're registered, we must tell the server our registration
		// id along with our key
		JSONObject result = Server.queryServer( "gcmRegister", _key, regId );
		
		// if the query was successful
		if( result != null && result.optBoolean( "result" ) == true )
		{
			// then we can update the registration status
			GCMRegistrar.setRegisteredOnServer( context, true );
		}
	}

	@Override
	protected void onUnregistered( Context context, String regId )
	{
		JSONObject result = Server.queryServer( "gcmUnregister", _key, regId );
		
		// if the query was successful
		if( result != null && result.optBoolean( "result" ) == true )
		{
			// then we can update the registration status
			GCMRegistrar.setRegisteredOnServer( context, false );
		}
	}

}
