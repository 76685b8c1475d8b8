package com.elberen.tcc;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists messages from MainMenuActivity. Tapping a message marks it read on the server, and the tab
 * label shows the unread count.
 */
public class MessageListFragment extends SherlockListFragment
{
	ListView _list = null;

	MessageAdapter _adapter = null;

	SharedPreferences _preferences = null;
	
	ActionBar.Tab _tab = null;
	
	public void setTab( ActionBar.Tab tab )
	{
		_tab = tab;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		LinearLayout ll = new LinearLayout( getActivity() );
		ll.setOrientation( LinearLayout.VERTICAL );
		ll.setBackgroundColor( Color.rgb( 255, 255, 255 ) );

		TextView header = new TextView( getActivity() );
		header.setText( R.string.message_list_heading );
		header.setBackgroundColor( Color.rgb( 128, 196, 128 ) );
		header.setTextSize( 24 );
		header.setPadding( 8, 8, 8, 8 );
		ll.addView( header );

		_list = new ListView( getActivity() );
		// ListFragment looks up its list by android.R.id.list, so a custom view needs this id.
		_list.setId( android.R.id.list );

		_adapter = new MessageAdapter();
		_list.setAdapter( _adapter );

		ll.addView( _list );

		return ( ll );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onListItemClick( ListView l, View v, int position, long id )
	{
		// The position is the index into getMessages(), because the adapter shows that array in
		// order. The second task argument 1 means "read".
		try
		{
			// then we must fetch the ID for the message so we can find it
			int messageId = MainMenuActivity.getMessages().optJSONObject( position ).getInt( "id" );
	
			// now we will mark the message as read
			new MarkReadTask().execute( messageId, 1 );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called after each refresh and after a read-state change.
	 */
	public void notifyDataUpdated()
	{
		if( _adapter != null )
		{
			_adapter.notifyDataSetChanged();
		}

		// while we are modifing the data, we will also update the tab if it exists
		if( _tab != null )
		{
			try
			{
				JSONArray messages = MainMenuActivity.getMessages();
				int unread = 0;
				// Entries without a "read" value count as unread, because optBoolean returns false
				// for them.
				for( int k = 0; k < messages.length(); k++ )
				{
					JSONObject message = messages.getJSONObject( k );
					if( message != null )
					{
						if( !message.optBoolean( "read" ) )
						{
							unread++;
						}
					}
				}
				if( unread > 0 )
				{
					// For example, 3 unread messages show as "Messages (3)". With none unread, the
					// plain label is restored.
					_tab.setText( "Messages (" + String.valueOf( unread ) + ")" );
				}
				else
				{
					_tab.setText( "Messages" );
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
	}

	private class MessageAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return ( ( MainMenuActivity.getMessages() != null ) ? ( MainMenuActivity.getMessages().length() ) : ( 0 ) );
		}

		@Override
		public Object getItem( int position )
		{
			// With no data loaded, this returns 0 as a placeholder.
			Object val = 0;
			if( MainMenuActivity.getMessages() != null )
			{
				try
				{
					val = MainMenuActivity.getMessages().get( position );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
			}
			return ( val );
		}

		@Override
		public long getItemId( int position )
		{
			// The item id is simply the position.
			return ( position );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			LinearLayout ll = new LinearLayout( getActivity() );
			ll.setOrientation( LinearLayout.VERTICAL );

			try
			{
				TextView message = new TextView( getActivity() );
				message.setTextSize( 24 );
				ll.addView( message );

				JSONObject messageData = MainMenuActivity.getMessages().getJSONObject( position );

				String timestamp = messageData.optString( "timestamp", null );
				if( timestamp != null )
				{
					TextView date_view = new TextView( getActivity() );
					date_view.setText( timestamp );
					ll.addView( date_view );
				}

				message.setText( messageData.getString( "text" ) );
				// Unread messages are shown in bold.
				// A missing "read" counts as unread, as in the tab's count.
				if( !messageData.optBoolean( "read" ) )
				{
					message.setTypeface( null, Typeface.BOLD );
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}

			return ( ll );
		}

	}

	/**
	 * Takes (messageId, readFlag), where a nonzero flag means read. Sends ["setRead", [key, id,
	 * boolean]].
	 */
	private class MarkReadTask extends AsyncTask<Integer, Integer, JSONObject>
	{

		protected JSONObject doInBackground( Integer... params )
		{
			JSONObject json_result = null;

			// because we cannot perform GUI operations from a separate thread,
			// we must pass the result to the main thread so we might notify them
			// if it wasn't successful
			try
			{
				// ask the server to change the read state of a message
				JSONArray eventJ = new JSONArray();
				eventJ.put( 0, "setRead" );

				// the parameters are the key, the message id and the read state
				JSONArray parametersJ = new JSONArray();
				parametersJ.put( 0, MainMenuActivity.getKey() );
				parametersJ.put( 1, params[ 0 ] );
				parametersJ.put( 2, params[ 1 ].intValue() != 0 );

				eventJ.put( 1, parametersJ );

				json_result = Server.queryServer( eventJ );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
			return ( json_result );

		}
		

		/**
		 * Applies the reply's "read" value to every local entry whose id equals the reply's
		 * "message", then updates the list and the tab.
		 */
		@Override
		protected void onPostExecute( JSONObject result )
		{
			try
			{
				// if the result is valid
				if( result != null )
				{
					// then all that we really have to do is update the item
					int message = result.getInt( "message" );
					JSONArray messages = MainMenuActivity.getMessages();
					for( int k = 0; k < messages.length(); k++ )
					{
						JSONObject m = messages.getJSONObject( k );
						if( m.getInt( "id" ) == message )
						{
							m.put( "read",  result.getBoolean( "read" ) );
						}
					}
					
					// notify the data that it updated
					notifyDataUpdated();
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}

	}

}
