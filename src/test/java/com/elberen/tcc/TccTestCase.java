/*
 * Gives each test a fresh TccServer, so users, votes and events never carry over between tests.
 * The helpers act as a user would: rows are built fresh from adapters, flattened to text and
 * clicked, and the main looper is idled after each step so posted work runs. App requests finish
 * on other threads, so checks go through waitFor, and service intents run only when
 * runStartedServices hands them over.
 */
package com.elberen.tcc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elberen.tccserver.TccServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the stand-in server on loopback for each test and points Server at it. The app's tasks
 * run on real threads, so waitFor runs the main looper until the app shows what is expected.
 */
public abstract class TccTestCase
{
	protected TccServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new TccServer( Paths.get( "stubs/server/data.json" ) );
		// Port 0 gives a free port on each run, so the URL is passed through the property rather
		// than fixed.
		System.setProperty( "tcc.server", server.start( 0 ) );
	}

	@After
	public void stopServer()
	{
		server.stop();
		System.clearProperty( "tcc.server" );
	}

	protected static void waitFor( String what, BooleanSupplier condition ) throws InterruptedException
	{
		// Idles before each check so results posted from worker threads reach the views; after ten
		// seconds it fails, naming what it waited for.
		for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep( 10 ) )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			if( condition.getAsBoolean() )
			{
				return;
			}
		}
		fail( "timed out waiting for " + what );
	}

	/** Starts MainMenuActivity and waits until its first refresh has answered. */
	protected static ActivityController<MainMenuActivity> startMainMenu() throws InterruptedException
	{
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity( MainMenuActivity.class ).setup();
		TextView text = (TextView)controller.get().findViewById( R.id.text );
		waitFor( "refresh", () -> text.getText().toString().startsWith( "Last updated at " ) );
		return controller;
	}

	/** How many requests for the event the server has had. */
	protected long sent( String event )
	{
		return server.events.stream().filter( event::equals ).count();
	}

	/** Answers the open "Are you sure...?" dialog with Vote or Cancel. */
	protected static void answerDialog( int button )
	{
		( (AlertDialog)ShadowAlertDialog.getLatestAlertDialog() ).getButton( button ).performClick();
	}

	/** The texts of a view and its children, one a line. */
	protected static String text( View view )
	{
		if( view instanceof TextView )
		{
			// A TextView gives its text plus a newline, and a group gives its children's texts in
			// order, so a two-line row reads "name\nstatus\n"; any other view gives an empty
			// string.
			return ( (TextView)view ).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		for( int k = 0; view instanceof ViewGroup && k < ( (ViewGroup)view ).getChildCount(); k++ )
		{
			text.append( text( ( (ViewGroup)view ).getChildAt( k ) ) );
		}
		return text.toString();
	}

	protected static View row( ListView list, int position )
	{
		// A null convert view makes the adapter build a new row from its current data, even for a
		// position the list has not laid out.
		return list.getAdapter().getView( position, null, list );
	}

	protected static void tap( ListView list, int position )
	{
		list.performItemClick( row( list, position ), position, position );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** Does the host's part for services: runs each intent that the app started through GCMIntentService. */
	protected static void runStartedServices()
	{
		Intent intent;
		// Every queued service intent goes to GCMIntentService, whatever class it names, until the
		// queue is empty.
		while( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
		{
			Robolectric.buildIntentService( GCMIntentService.class, intent ).create().handleIntent().destroy();
		}
	}
}
