package com.elberen.tcc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the question, message and transaction tabs. The data from the last refresh is kept in
 * static fields that the fragments read through the getters.
 */
public class MainMenuActivity extends SherlockFragmentActivity implements ActionBar.TabListener
{

	/**
	 * Each array stays null and _currency stays -1 until the first successful refresh. _key may
	 * already be filled in onCreate from stored preferences.
	 */
	static String _key = null;
	static JSONArray _questions = null;
	static JSONArray _messages = null;
	static JSONArray _transactions = null;
	static boolean _moreTransactions = false;
	static int _currency = -1;
	/**
	 * Set in onCreate and cleared in onDestroy, so refresh() does nothing while no activity
	 * exists.
	 */
	static MainMenuActivity _instance = null;

	public static String getKey()
	{
		return _key;
	}

	public static JSONArray getQuestions()
	{
		return _questions;
	}

	public static JSONArray getMessages()
	{
		return _messages;
	}

	public static JSONArray getTransactions()
	{
		return _transactions;
	}

	public static int getCurrency()
	{
		return _currency;
	}

	public static void refresh()
	{
		if( _instance != null )
		{
			// RefreshTask is an inner class, so it needs a live activity instance to run.
			_instance.new RefreshTask().execute();
		}
	}

	SharedPreferences _preferences = null;
	boolean _gcm = true;

	ActionBar.Tab _questionListTab = null;
	ActionBar.Tab _messageListTab = null;
	ActionBar.Tab _transactionListTab = null;

	QuestionListFragment _questionListFragment = null;
	MessageListFragment _messageListFragment = null;
	TransactionListFragment _transactionListFragment = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		_instance = this;

		// before we do anything, we need to check to ensure that the default
		// preferences are loaded such that we can get into the IntentService
		PreferenceManager.setDefaultValues( this, R.xml.preferences, false );

		// now we must check to ensure that GCM is supported on this device at
		// all in order to prevent errors when we attempt to register
		try
		{
			// checkDevice throws UnsupportedOperationException when GCM is unavailable. _gcm then
			// stays false and updatePreferences skips all GCM work.
			GCMRegistrar.checkDevice( this );
		}
		catch( UnsupportedOperationException e )
		{
			// if we are here, then GCM is not supported
			_gcm = false;
		}

		// finally, we must check to be sure that our application is properly
		// prepared to use GCM notifications
		GCMRegistrar.checkManifest( this );

		// finally, we can do normal initialisation stuff
		getSupportActionBar().setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
		// The layout must be set before the tabs are added. Adding the first tab selects it, and
		// onTabSelected then replaces into R.id.fragment_container.
		setContentView( R.layout.main_menu );

		// add the question list tab
		_questionListTab = getSupportActionBar().newTab();
		_questionListTab.setText( "Questions" );
		_questionListTab.setTabListener( this );
		_questionListFragment = new QuestionListFragment();
		_questionListTab.setTag( _questionListFragment );
		getSupportActionBar().addTab( _questionListTab );

		// add the message list tab
		_messageListTab = getSupportActionBar().newTab();
		_messageListTab.setText( "Messages" );
		_messageListTab.setTabListener( this );
		_messageListFragment = new MessageListFragment();
		// The fragment holds its tab so it can relabel it when the data changes.
		_messageListFragment.setTab( _messageListTab );
		_messageListTab.setTag( _messageListFragment );
		getSupportActionBar().addTab( _messageListTab );

		// add the transaction list tab
		_transactionListTab = getSupportActionBar().newTab();
		_transactionListTab.setText( "Decision Dollars" );
		_transactionListTab.setTabListener( this );
		_transactionListFragment = new TransactionListFragment();
		_transactionListFragment.setTab( _transactionListTab );
		_transactionListTab.setTag( _transactionListFragment );
		getSupportActionBar().addTab( _transactionListTab );

		// grab our preferences storage
		_preferences = getSharedPreferences( "TCC", MODE_PRIVATE );

		// check our own preferences for a valid key
		String key = _preferences.getString( "key", null );
		// Only whether the key is present is logged, never its value.
		Log.d( "PREFERENCES", "TCC => " + ( ( key != null ) ? ( "(set)" ) : ( "(null)" ) ) );

		// if the key is invalid
		if( key == null )
		{
			// then we will check the decision list activity for a key since it
			// may have been used previously
			key = getSharedPreferences( "DecisionListActivity", MODE_PRIVATE ).getString( "key", null );
			// Falls back to the "DecisionListActivity" preferences file when "TCC" has no key.
			Log.d( "PREFERENCES", "DecisionListActivity => " + ( ( key != null ) ? ( "(set)" ) : ( "(null)" ) ) );
		}

		// finally, update the object
		setKey( key );
	}

	@Override
	protected void onDestroy()
	{
		// nullify the instance pointer
		_instance = null;

		// release the GCM resources when we're destroyed
		GCMRegistrar.onDestroy( this );

		// finally, tell the super to do its thing
		super.onDestroy();
	}

	/**
	 * A non-null key is written to the "TCC" preferences, then kept in _key, and the GCM state is
	 * rechecked. A null key clears _key without touching storage or GCM.
	 */
	private void setKey( String key )
	{
		// if there's a new key to set (and its not just the same key twice since
		// we wouldn't save twice in that case)
		if( ( key != null ) && ( key != _key ) )
		{
			// then we will add it to the stored preferences
			SharedPreferences.Editor editor = _preferences.edit();
			editor.putString( "key", key );
			// commit writes synchronously on the calling thread.
			editor.commit();
		}

		// remember the key
		_key = key;

		// now, if the key is valid, then we will update the preferences
		if( key != null )
		{
			updatePreferences();
		}
	}

	private void setText( String text )
	{
		TextView text_view = (TextView)findViewById( R.id.text );
		text_view.setText( text );
	}

	private void updatePreferences()
	{
		if( _gcm == true )
		{
			// to be used when we are set for checking if it is registered
			GCMIntentService.setKey( _key );

			// then we need to check GCM
			String regId = GCMRegistrar.getRegistrationId( this );

			// fetch our preferences to verify that notifications are enabled
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
			// This must read the same preference and default as GCMIntentService.onMessage, or
			// registration and notification display disagree.
			boolean notifications = preferences.getBoolean( "notifications", true );

			// if notifications are enabled
			if( notifications == true )
			{
				// and we are not already registered
				if( regId.equals( "" ) )
				{
					// then we will attempt to register
					Log.d( "CORY_GCM", "Registering for GCM..." );
					// getRegistrationId returns "" when the device is not registered. The register
					// and unregister branches rely on that.
					GCMRegistrar.register( this, GCMIntentService.SENDER_ID );
				}
				else
				// otherwise we're already registered
				{
					Log.d( "CORY_GCM", "GCM remains registered." );
				}
			}
			else
			// otherwise notifications are disable
			{
				// but we are already registered...
				if( !regId.equals( "" ) )
				{
					// then we will unregister
					Log.d( "CORY_GCM", "Unregistering for GCM..." );
					GCMRegistrar.unregister( this );
				}
				else
				// otherwise, we are already unregistered
				{
					Log.d( "CORY_GCM", "GCM remains unregistered." );
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		// update our user preferences (possibly enable or disable GCM)
		updatePreferences();

		// finally, we can do normal GUI stuff
		super.onResume();

		// redraw all of the tabs now that we've resumed
		refresh();
	}

	/**
	 * Menu item ids start at Menu.FIRST and must stay distinct for the switch below.
	 */
	final int OPTIONS_REFRESH = Menu.FIRST;
	final int OPTIONS_SETTINGS = Menu.FIRST + 1;

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		menu.add( 0, OPTIONS_REFRESH, 0, "Refresh" );
		menu.add( 0, OPTIONS_SETTINGS, 0, "Settings" );
		return( true );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = false;
		switch( item.getItemId() )
		{
			case OPTIONS_REFRESH:
			{
				setText( "Loading..." );
				new RefreshTask().execute();
				result = true;
				break;
			}
			case OPTIONS_SETTINGS:
			{
				Intent intent = new Intent( this, PreferenceActivity.class );
				startActivity( intent );
				result = true;
				break;
			}
		}
		return( result );
	}

	@Override
	public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft )
	{
	}

	@Override
	public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft )
	{
		// Each tab's fragment is stored as its tag. Selection swaps it in with a separate
		// transaction rather than the supplied ft.
		getSupportFragmentManager().beginTransaction().replace( R.id.fragment_container, (Fragment)tab.getTag() ).commit();
	}

	@Override
	public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft )
	{
	}

	/**
	 * Sends "refresh" with the key. On success, replaces the key, currency and all three lists,
	 * then notifies each fragment.
	 */
	private class RefreshTask extends AsyncTask<String, Integer, JSONObject>
	{
		protected void onPreExecute()
		{
			// display a message to let them know we're working on it
			setText( "Communicating with the server..." );
		}

		protected JSONObject doInBackground( String... params )
		{
			JSONObject json_result = null;

			// because we cannot perform GUI operations from a separate thread,
			// we must pass the result to the main thread so we might notify them
			// if it wasn't successful
			try
			{
				// we want a copy of the curent data first of all
				JSONArray eventJ = new JSONArray();
				// The request shape is ["refresh", [key]], the same shape Server builds for simple
				// events.
				eventJ.put( 0, "refresh" );

				// we will pass a parameter, which is their key, as well
				JSONArray parametersJ = new JSONArray();
				parametersJ.put( 0, _key );

				// finally, we can embed the parameters directly
				eventJ.put( 1, parametersJ );

				// now that everything is all constructed, we will pass it to
				// the server
				json_result = Server.queryServer( eventJ );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
			return( json_result );
		}

		protected void onPostExecute( JSONObject result )
		{
			// if the result is valid
			if( result != null )
			{
				// Fields are applied in order. A missing field throws partway, leaving earlier
				// fields updated and later ones at their old values.
				try
				{
					// then we have some text to change the main text to
					setText( "Last updated at " + DateFormat.getDateTimeInstance().format( new Date() ) + "." );

					// update the key
					setKey( result.getString( "key" ) );

					// fetch the currency
					_currency = result.getInt( "currency" );

					// update the transactions list
					_transactions = result.getJSONArray( "transactions" );
					_moreTransactions = result.getBoolean( "moreTransactions" );
					_transactionListFragment.notifyDataUpdated();

					// update the question list
					_questions = result.getJSONArray( "questions" );
					_questionListFragment.notifyDataUpdated();

					// update the message list
					_messages = result.getJSONArray( "messages" );
					_messageListFragment.notifyDataUpdated();
				}
				catch( JSONException e )
				{
					e.printStackTrace();
					Log.d( "RESPONSE", result.toString() );
				}
			}
			else
			// otherwise, the result is invalid
			{
				// and we will display an error
				setText( "There was a problem communicating with the server." );
			}
		}
	}

}
