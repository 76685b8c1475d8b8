/*
 * Lists the questions held in MainMenuActivity's static array, one row per question with its name
 * and how many times the user voted on it. The adapter reads that array on every call rather than
 * keeping its own copy, so MainMenuActivity only has to store a new array and call
 * notifyDataUpdated to redraw. A click opens a VoteFragment in the shared fragment container,
 * passing the key and the chosen question as a JSON string. It puts that transaction on the back
 * stack so Back returns to the list.
 */
package com.elberen.tcc;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListFragment extends SherlockListFragment
{

	ListView _list = null;

	QuestionAdapter _adapter = null;

	SharedPreferences _preferences = null;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		LinearLayout ll = new LinearLayout( getActivity() );
		ll.setOrientation( LinearLayout.VERTICAL );
		ll.setBackgroundColor( Color.rgb( 255, 255, 255 ) );

		TextView header = new TextView( getActivity() );
		header.setText( R.string.question_list_heading );
		header.setBackgroundColor( Color.rgb( 196, 128, 128 ) );
		header.setTextSize( 24 );
		header.setPadding( 8, 8, 8, 8 );
		ll.addView( header );

		_list = new ListView( getActivity() );
		// ListFragment looks up its list by this id, so onListItemClick only fires when it is set.
		_list.setId( android.R.id.list );

		_adapter = new QuestionAdapter();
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
	
		Fragment newFragment = new VoteFragment();
		// Bundle cannot carry a JSONObject, so the question travels as its string form.
		Bundle args = new Bundle();
		args.putString( "key", MainMenuActivity.getKey() );
		args.putString( "question", MainMenuActivity.getQuestions().optJSONObject( position ).toString() );
		newFragment.setArguments( args );

		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack so the user can navigate back
		getActivity().getSupportFragmentManager().beginTransaction().addToBackStack( "vote" ).replace( R.id.fragment_container, newFragment ).commit();
	}

	public void notifyDataUpdated()
	{
		// The adapter exists only after onCreateView, so a refresh before then just skips the
		// redraw.
		if( _adapter != null )
		{
			_adapter.notifyDataSetChanged();
		}
	}

	private class QuestionAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Before the first refresh the array is null and the list is empty.
			return ( ( MainMenuActivity.getQuestions() != null ) ? ( MainMenuActivity.getQuestions().length() ) : ( 0 ) );
		}

		@Override
		public Object getItem( int position )
		{
			// Falls back to 0 when there is no data or the entry cannot be read.
			Object val = 0;
			if( MainMenuActivity.getQuestions() != null )
			{
				try
				{
					val = MainMenuActivity.getQuestions().get( position );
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
			return ( position );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			LinearLayout ll = new LinearLayout( getActivity() );
			ll.setOrientation( LinearLayout.VERTICAL );

			TextView title = new TextView( getActivity() );
			ll.addView( title );

			try
			{
				JSONObject questionData = MainMenuActivity.getQuestions().getJSONObject( position );
				
				// count the number of votes the user has cast on the question
				JSONArray options = questionData.getJSONArray( "options" );
				// Sums each option's "you" count, e.g. options with 1, 0 and 2 give 3, shown as
				// "You have voted 3 times".
				int votes = 0;
				for( int k = 0; k < options.length(); k++ )
				{
					votes += options.getJSONObject( k ).getInt( "you" );
				}
				
				// add the title text
				title.setText( questionData.getString( "name" ) );

				// then the voting status
				TextView votingStatus = new TextView( getActivity() );
				if( votes == 0 )
				{
					votingStatus.setText( "You have not yet voted on this decision." );
				}
				else if( votes == 1 )
				{
					votingStatus.setText( "You have voted once on this decision." );
				}
				else
				{
					votingStatus.setText( "You have voted " + String.valueOf( votes ) + " times on this decision." );
				}
				
				// if the number of votes is not == 0 then we will gray out
				if( votes > 0 )
				{
					// Questions the user has already voted on are grayed out.
					title.setTextColor( Color.GRAY );
					votingStatus.setTextColor( Color.GRAY );
				}
				
				// If parsing throws, this line is skipped and the row keeps only the title,
				// possibly empty.
				ll.addView( votingStatus );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}

			// Set after the try so the title size applies even when parsing failed.
			title.setTextSize( 24 );

			return ( ll );
		}

	}

}
