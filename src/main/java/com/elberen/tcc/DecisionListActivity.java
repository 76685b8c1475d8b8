/*
 * Shows the user's currency, a message of the day and a list of open questions, with the whole
 * layout built in code. On start it reads a stored key. With no key it runs RegisterTask, which
 * saves the key the server returns and passes it back through setKey. With a key it brings GCM
 * push registration in line with the settings and runs StatusTask, which fills the headers and
 * then starts ListQuestionsTask. The tasks reach _key, _questions and the views through the
 * enclosing instance, and QuestionAdapter reads _questions directly, so the list changes only
 * after notifyDataSetChanged. Tapping a question hands its JSON and the key to VoteActivity.
 */
package com.elberen.tcc;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecisionListActivity extends ListActivity {
	TextView _text = null;
	TextView _motd = null;
	ListView _questionList = null;
	
	QuestionAdapter _adapter = null;

	SharedPreferences _preferences = null;
	/**
	 * Key issued by the server's register call; it stays null until registration succeeds and is
	 * sent as the first argument of every later request.
	 */
	String _key = null;
	/**
	 * Last array from listQuestions; it is null before the first load or after a failed one, and
	 * then the adapter shows no rows.
	 */
	JSONArray _questions = null;
	/**
	 * Cleared in onCreate when checkDevice throws; while it is false, updatePreferences skips
	 * every GCM call.
	 */
	boolean _gcm = true;

    /**
     * Menu ids start at Menu.FIRST so they are distinct, and onOptionsItemSelected switches on
     * them.
     */
    final int OPTIONS_REFRESH = Menu.FIRST;
    final int OPTIONS_SETTINGS = Menu.FIRST + 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
	    // Passing false applies the XML defaults only if they were never applied, so a later
	    // choice made in settings is not overwritten.
	    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	    
	    // Make sure GCM is OK.
	    try {
	    	GCMRegistrar.checkDevice(this);
	    }
	    catch (UnsupportedOperationException e) {
	    	// No GCM support.
	    	_gcm = false;
	    }
	    
	    GCMRegistrar.checkManifest(this);
	    
	    // Create a generic layout.
	    LinearLayout main = new LinearLayout(this);
	    main.setOrientation(LinearLayout.VERTICAL);
	    main.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
	    
	    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
	              LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.setMargins(8,8,8,8);
	    
	    // Create a new header.
	    _motd = new TextView(this);
	    _motd.setBackgroundColor(Color.rgb(0xd8, 0xc4, 0xc4));
	    _motd.setLinksClickable(true);
	    _motd.setMovementMethod(LinkMovementMethod.getInstance());
	    _motd.setTextSize(16);
	    _motd.setPadding(8, 8, 8, 8);
	    main.addView(_motd, l);
	    
	    // Create a new header.
	    _text = new TextView(this);
	    _text.setText("Loading...");
	    _text.setBackgroundColor(Color.rgb(0xd8, 0xd8, 0xd8));
	    _text.setPadding(8, 8, 8, 8);
	    main.addView(_text);
	    
	    // Create a new header.
	    TextView t = new TextView(this);
	    t.setText("Help me decide:");
	    t.setBackgroundColor(Color.rgb(0xc4, 0x80, 0x80));
	    t.setTextSize(24);
	    main.addView(t);
	    
	    // Create the list.
	    _questionList = new ListView(this);
	    // The list must carry android.R.id.list so ListActivity finds it and routes taps to
	    // onListItemClick.
	    _questionList.setId(android.R.id.list);
	    _adapter = new QuestionAdapter();
	    _questionList.setAdapter(_adapter);
	    main.addView(_questionList);
	    
	    // Attach our view to the main activity.
	    setContentView(main);
		
		// Retrieve the application key.
		_preferences = getPreferences(Context.MODE_PRIVATE);
		// setKey writes to _text, so it can only run after the views exist.
		setKey(_preferences.getString("key", null));
	}
	
	@Override
	protected void onDestroy() {
		GCMRegistrar.onDestroy(this);
		super.onDestroy();
	}
	
	/**
	 * Sends ["status", [key]] and, on a reply, shows the HTML message of the day, with links made
	 * clickable in onCreate, and the currency. It then starts ListQuestionsTask, so the list
	 * always loads after the status.
	 */
	private class StatusTask extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result;
			
			try {
				JSONArray data = new JSONArray();
				data.put(0, "status");
				
				JSONArray args = new JSONArray();
				args.put(0, _key);
				data.put(1, args);
				
				result = Server.queryServer(data);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			
			return result;
		}
		
		protected void onPostExecute(JSONObject status) {
			if (status != null) {
				try {
					_motd.setText(Html.fromHtml(status.getString("motd")));
					// A missing motd or currency field throws here, and then the question list is
					// not refreshed either, because the next task never starts.
					_text.setText("You have " + Integer.toString(status.getInt("currency")) + " units of currency.");					
					
					(new ListQuestionsTask()).execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends ["register"] with no arguments and returns the reply's key, or null when there is no
	 * reply or no key field.
	 */
	private class RegisterTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result;
			
			// Retrieve our registration token from the server.
			try {
				JSONArray data = new JSONArray();
				data.put(0, "register");
				JSONObject response = Server.queryServer(data);
				result = (response != null) ? response.getString("key") : null;
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			
			return result;
		}
		
		protected void onPostExecute(String key) {
			// Without a key there is nothing to remember, and registering again at once would loop.
			if (key == null) {
				_text.setText("There was a problem communicating with the server.");
				return;
			}
			
			// Remember our registration.
			SharedPreferences.Editor editor = _preferences.edit();
			editor.putString("key", key);
			editor.commit();
			
			setKey(key);
		}
	}
	
	/**
	 * Sends ["listQuestions", [key]] and returns the reply's questions array, or null on any
	 * failure.
	 */
	private class ListQuestionsTask extends AsyncTask<Void, Integer, JSONArray> {
		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray result;
			
			try {
				JSONArray data = new JSONArray();
				data.put(0, "listQuestions");
				
				JSONArray args = new JSONArray();
				args.put(0, _key);
				data.put(1, args);
				
				JSONObject response = Server.queryServer(data);
				result = (response != null) ? response.getJSONArray("questions") : null;
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			
			return result;
		}
		
		
		protected void onPostExecute(JSONArray questions) {
			// A null result also replaces the old list, so a failed refresh empties it.
			_questions = questions;
			_adapter.notifyDataSetChanged();
		}
	}
	
	private void setKey(String key) {
		_key = key;
		
		// Register if there is no key yet, otherwise fetch the status.
		if (_key == null) {
			_text.setText("Registering...");
			(new RegisterTask()).execute();
		} else {
			// This hands the key to GCMIntentService, so it only runs once a key exists.
			updatePreferences();
			_text.setText("Fetching status...");
			(new StatusTask()).execute();
		}
	}
	
	/**
	 * Brings GCM in line with the notifications setting, which defaults to true. It registers when
	 * the setting is on and no registration id is stored, unregisters when it is off and one
	 * exists, and otherwise only logs. Because it also runs on every onResume, a change made in
	 * settings takes effect on return.
	 */
	private void updatePreferences()
	{
		// Update GCM registration.
		if (_gcm) {
			GCMIntentService.setKey(_key);
			
			final String regId = GCMRegistrar.getRegistrationId(this);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			if (prefs.getBoolean("notifications", true)) {
				// An empty registration id means the device is not registered with GCM.
				if (regId.equals("")) {
					Log.d("TCC_GCM", "Registering for GCM...");
					
					GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
				} else {
					Log.d("TCC_GCM", "GCM remains registered.");
				}
			} else {
				if (!regId.equals("")) {
					Log.d("TCC_GCM", "Unregistering for GCM...");
					
					GCMRegistrar.unregister(this);
				} else {
					Log.d("TCC_GCM", "GCM remains unregistered.");
				}
			}
		}		
	}
	
	@Override
	protected void onResume()
	{
		// This runs on the first resume too, before RegisterTask may have produced a key.
		updatePreferences();
		
		super.onResume();
		
		// Ping the server.
		if (_key != null) {
			(new StatusTask()).execute();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent i = new Intent(this, VoteActivity.class);
		// The position indexes _questions the same way the adapter does; the question travels as a
		// JSON string that VoteActivity parses back.
		i.putExtra("question", _questions.optJSONObject(position).toString());
		i.putExtra("key", _key);
		
		startActivity(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, OPTIONS_REFRESH, 0, "Refresh");
		menu.add(0, OPTIONS_SETTINGS, 0, "Settings");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case OPTIONS_REFRESH:{
				_text.setText("Loading...");
				(new StatusTask()).execute();
				
				return true;
			}
			case OPTIONS_SETTINGS:
			{
				// Bring up the settings screen.
				Intent i = new Intent(this, PreferenceActivity.class);
				startActivity(i);
				
				return true;
			}
		}
		
		return false;
	}
	
    /**
     * Builds a new row on every call without reusing convertView; getCount is 0 while _questions
     * is null.
     */
    private class QuestionAdapter extends BaseAdapter {
		public int getCount() {
			return (_questions != null) ? _questions.length() : 0;
		}

		public Object getItem(int position) {
			// It returns the Integer 0 rather than null when nothing is loaded or the index fails.
			Object result = 0;
			
			if (_questions != null) {
				try {
					result = _questions.get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return result;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout main = new LinearLayout(DecisionListActivity.this);
			main.setOrientation(LinearLayout.VERTICAL);
			
			TextView name = new TextView(DecisionListActivity.this);
			main.addView(name);
			
			boolean hasVotedAlready = false;
			
			try {
				JSONObject question = _questions.getJSONObject(position);
		        JSONArray answers = question.getJSONArray("options");
		        
		        // Check whether the user has voted on any option of this question.
		        for (int index = 0; index < answers.length(); index++) {
					JSONObject answer = answers.getJSONObject(index);
					
					if (answer.getInt("you") > 0) hasVotedAlready = true;
		        }
				
				name.setText(question.getString("name"));
				
				// Add the yet to vote label.
				if (!hasVotedAlready) {
					TextView notVoted = new TextView(DecisionListActivity.this);
					notVoted.setText("You have not yet voted on this decision.");
					
					main.addView(notVoted);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			name.setTextSize(24);
			
			return main;
		}
	}
}
