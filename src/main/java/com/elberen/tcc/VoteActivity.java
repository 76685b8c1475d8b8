/*
 * Shows one question, passed in as a JSON string by the list screen, with its description and one
 * row per option. It submits a vote for the tapped option after a confirmation dialog. The intent
 * supplies both the question and the key, and ChoiceAdapter and onListItemClick read the options
 * by list position straight from _question. VoteTask sends ["vote", [key, questionId, optionId]]
 * in the background and closes the screen only when the server reports the vote as counted.
 */
package com.elberen.tcc;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteActivity extends ListActivity {
	/**
	 * Parsed from the question extra; it stays null if parsing fails, and the adapter then shows
	 * no rows.
	 */
	JSONObject _question = null;

	String _key = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Create a generic layout.
	    LinearLayout main = new LinearLayout(this);
	    main.setOrientation(LinearLayout.VERTICAL);
	    
	    _key = this.getIntent().getStringExtra("key");
	    
	    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
	              LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.setMargins(8,8,8,8);
	    
	    try
	    {
	    	// If the extra is not valid JSON, the description is left out but the header and list
	    	// are still built.
	    	_question = new JSONObject(this.getIntent().getStringExtra("question"));
	    	setTitle(_question.getString("name"));
	    	
	    	TextView description = new TextView(this);
	    	description.setText(_question.getString("description"));
	    	description.setTextSize(18);
	    	description.setPadding(8, 8, 8, 8);
	    	description.setBackgroundColor(Color.rgb(0xc4, 0xd8, 0xc4));
	    	
	    	main.addView(description, l);
	    } catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    // Create a new header.
	    TextView t = new TextView(this);
	    t.setText("Options:"); 
	    t.setTextSize(24);
	    t.setBackgroundColor(Color.rgb(0x80, 0xc4, 0x80));
	    main.addView(t);
	    
	    // Create the list.
	    ListView questionList = new ListView(this);
	    questionList.setId(android.R.id.list);
	    ChoiceAdapter adapter = new ChoiceAdapter();
	    questionList.setAdapter(adapter);
	    adapter.notifyDataSetChanged();
	    
	    main.addView(questionList);
		
	    setContentView(main);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to vote for this option?");
		
		try
		{
			// Both ids are read before the dialog is shown so the listener captures fixed values;
			// a missing id field means no dialog appears.
			final int questionId = _question.getInt("id");
			final int optionId = _question.getJSONArray("options").getJSONObject(position).getInt("id");
			
			// Give the user options.
			builder.setPositiveButton("Vote", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					 (new VoteTask()).execute(questionId, optionId);
					
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					 dialog.cancel();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private class VoteTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			Boolean result;
			
			try
			{
				JSONArray data = new JSONArray();
				data.put(0, "vote");
				
				JSONArray args = new JSONArray();
				args.put(0, _key);
				args.put(1, params[0]);
				args.put(2, params[1]);
				data.put(1, args);
				
				// Send the vote to the server.
				JSONObject r = Server.queryServer(data);
				// Success needs both a reply and a true voted field; a missing field throws and is
				// treated as failure.
				result = (r != null) && r.getBoolean("voted");
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
			}
			
			return result;
		}
		
		protected void onPostExecute(Boolean res) {
			// res is never null, since doInBackground returns a Boolean on every path.
			if (res)
			{
				Toast.makeText(VoteActivity.this, "Your vote has been counted.", Toast.LENGTH_SHORT).show();
				// Finishing returns to the list, whose onResume fetches the status again and so
				// reloads the questions with new counts.
				VoteActivity.this.finish();
			}
			else
			{
				Toast.makeText(VoteActivity.this, "There was an error processing your vote.  Please try again later.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
    /**
     * Reads the options array from _question on every call instead of caching it; a missing array
     * gives a count of 0.
     */
    private class ChoiceAdapter extends BaseAdapter {
		public int getCount() {
			int count = 0;
			
			if (_question != null) {
				try {
					count = _question.getJSONArray("options").length();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return count;
		}

		public Object getItem(int position) {
			Object result = null;
			
			if (_question != null) {
				try {
					result = _question.getJSONArray("options").getJSONObject(position);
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
            LinearLayout main = new LinearLayout(VoteActivity.this);
            main.setOrientation(LinearLayout.VERTICAL);
            
            // Fields read before a failing lookup keep their values and the rest stay at these
            // defaults, so a broken option shows a partial or empty row.
            String name = null;
            int votes = 0;
            int voters = 0;
            int you = 0;
            
            TextView t = new TextView(VoteActivity.this);
            
            try {
            	JSONObject option = _question.getJSONArray("options").getJSONObject(position);
            	name = option.getString("value");
            	votes = option.getInt("votes");
            	voters = option.getInt("voters");
            	you = option.getInt("you");
            } catch (JSONException e) {
				e.printStackTrace();
			}
            
            t.setText(name);
            t.setTextSize(24);
            main.addView(t);
            
            TextView l = new TextView(VoteActivity.this);
            String str = Integer.toString(votes);
            // Each count is pluralised separately; for example, votes 3, voters 1 and you 2 give
            // "3 votes by 1 voter including 2 votes by you".
            str += (votes == 1 ? " vote" : " votes");
            str += " by " + Integer.toString(voters);
            str += (voters == 1 ? " voter" : " voters");
            
            if (you > 0)
            {
            	str += " including " + Integer.toString(you);
	            str += (you== 1 ? " vote" : " votes");
	            str += " by you";
            }
            
            l.setText(str);
            main.addView(l);
            
            return main;
        }
    }
}
