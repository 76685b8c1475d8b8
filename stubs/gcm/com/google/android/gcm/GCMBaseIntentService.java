/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which no registry serves. It is not
 * Google's code: it hands each intent from the push service (here GCMRegistrar, or a pushed
 * message) to the subclass's callbacks, and keeps the registration id that it is told of.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService( String senderId )
	{
		super( "GCMIntentService-" + senderId );
	}

	protected abstract void onRegistered( Context context, String registrationId );

	protected abstract void onUnregistered( Context context, String registrationId );

	protected abstract void onMessage( Context context, Intent intent );

	protected abstract void onError( Context context, String errorId );

	@Override
	protected final void onHandleIntent( Intent intent )
	{
		Context context = getApplicationContext();
		if( GCMRegistrar.ACTION_RECEIVE.equals( intent.getAction() ) )
		{
			onMessage( context, intent );
		}
		else if( intent.getStringExtra( GCMRegistrar.EXTRA_ERROR ) != null )
		{
			// Every error goes straight to onError here; the library first offers
			// SERVICE_NOT_AVAILABLE to onRecoverableError and retries with backoff.
			onError( context, intent.getStringExtra( GCMRegistrar.EXTRA_ERROR ) );
		}
		else if( intent.getStringExtra( GCMRegistrar.EXTRA_UNREGISTERED ) != null )
		{
			String regId = GCMRegistrar.getRegistrationId( context );
			GCMRegistrar.setRegistrationId( context, "" );
			onUnregistered( context, regId );
		}
		else if( intent.getStringExtra( GCMRegistrar.EXTRA_REGISTRATION_ID ) != null )
		{
			String regId = intent.getStringExtra( GCMRegistrar.EXTRA_REGISTRATION_ID );
			GCMRegistrar.setRegistrationId( context, regId );
			onRegistered( context, regId );
		}
	}
}
