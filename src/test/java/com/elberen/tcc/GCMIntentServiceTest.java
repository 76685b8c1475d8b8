/*
 * Covers the push path: the registration that MainMenuActivity starts and reports to the server,
 * unregistering when the notifications setting goes off, notifications from pushed messages, and
 * error toasts. Services never run by themselves here, so each test decides when the GCMRegistrar
 * intents are handled, through runStartedServices or by building GCMIntentService directly.
 */
package com.elberen.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class GCMIntentServiceTest extends TccTestCase
{
	private final Application _app = RuntimeEnvironment.getApplication();

	/** Starts MainMenuActivity and lets the host run the registration that it asks for. */
	private ActivityController<MainMenuActivity> startRegistered() throws InterruptedException
	{
		ActivityController<MainMenuActivity> controller = startMainMenu();
		runStartedServices();
		return controller;
	}

	private void push()
	{
		Intent message = new Intent( "com.google.android.c2dm.intent.RECEIVE" );
		message.putExtra( "title", "TCC" ).putExtra( "text", "A new question" ).putExtra( "ticker", "New question" );
		// The RECEIVE action routes the intent to onMessage, whose notification the next test
		// checks against these extras.
		Robolectric.buildIntentService( GCMIntentService.class, message ).create().handleIntent();
	}

	@Test
	public void startingRegistersWithTheServerOnce() throws Exception
	{
		ActivityController<MainMenuActivity> controller = startRegistered();
		String regId = GCMRegistrar.getRegistrationId( _app );
		// After registration the id must be non-empty and must equal what the server stored for
		// the activity's key.
		assertFalse( regId.isEmpty() );
		assertEquals( regId, server.registrationId( MainMenuActivity.getKey() ) );
		// onServer true means the app reported the id to the server as well as receiving it.
		assertTrue( _app.getSharedPreferences( "com.google.android.gcm", Context.MODE_PRIVATE ).getBoolean( "onServer", false ) );

		controller.pause().resume();
		// A resume while registered and on the server must start no second registration.
		assertNull( shadowOf( _app ).getNextStartedService() );
	}

	@Test
	public void turningNotificationsOffInSettingsUnregisters() throws Exception
	{
		ActivityController<MainMenuActivity> controller = startRegistered();
		PreferenceActivity settings = Robolectric.buildActivity( PreferenceActivity.class ).setup().get();
		( (CheckBoxPreference)settings.findPreference( "notifications" ) ).setChecked( false );

		// Pausing and resuming lets the activity act on the changed setting; running the
		// unregister intent it started then clears the stored id to "" and tells the server.
		controller.pause().resume();
		runStartedServices();
		assertEquals( "", GCMRegistrar.getRegistrationId( _app ) );
		assertNull( server.registrationId( MainMenuActivity.getKey() ) );
		assertTrue( server.events.contains( "gcmUnregister" ) );
	}

	@Test
	public void pushedMessageNotifiesOnlyWhileNotificationsAreOn() throws Exception
	{
		NotificationManager manager = (NotificationManager)_app.getSystemService( Context.NOTIFICATION_SERVICE );
		// No activity or registration is needed: a pushed message alone must produce the
		// notification while notifications are on by default.
		push();
		assertEquals( 1, shadowOf( manager ).size() );
		Notification notification = shadowOf( manager ).getAllNotifications().get( 0 );
		assertEquals( "A new question", shadowOf( notification ).getContentText() );
		assertEquals( "New question", notification.tickerText );
		// The pending intent's saved intent shows that tapping the notification opens
		// MainMenuActivity.
		Intent opens = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( MainMenuActivity.class.getName(), opens.getComponent().getClassName() );

		// cancelAll empties the manager, so the size check below counts only the second push.
		manager.cancelAll();
		PreferenceManager.getDefaultSharedPreferences( _app ).edit().putBoolean( "notifications", false ).commit();
		push();
		assertEquals( 0, shadowOf( manager ).size() );
	}

	@Test
	public void pushServiceErrorShowsAToast()
	{
		Intent error = new Intent( "com.google.android.c2dm.intent.REGISTRATION" ).putExtra( "error", "SERVICE_NOT_AVAILABLE" );
		// An error extra on a REGISTRATION intent reaches onError, which must toast the error id
		// as given.
		Robolectric.buildIntentService( GCMIntentService.class, error ).create().handleIntent();
		assertEquals( "SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast() );
	}
}
