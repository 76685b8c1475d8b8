package com.elberen.tcc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one question and its options, and submits a vote for the option tapped. The arguments must
 * be non-null and hold "key" and a JSON string under "question".
 */
public class VoteFragment extends ListFragment {
	
	JSONObject _question = null;
	String _key = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(8, 8, 8, 8);
		
		_key = getArguments().getString("key");
		
		//populate the fragment with info on the vote here
		try {
			// If parsing fails, _question stays null and the adapter reports no options. A missing
			// "description" still leaves _question set, so the options still appear without a
			// heading.
			_question = new JSONObject(getArguments().getString("question"));
			TextView w = new TextView(getActivity());
			w.setText(_question.getString("description"));
			w.setTextSize(18);
			w.setPadding(8, 8, 8, 8);
			w.setBackgroundColor(Color.rgb(196, 216, 196));
			layout.addView(w, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		TextView t = new TextView(getActivity());
		t.setText("Options:");
		t.setTextSize(24);
		t.setBackgroundColor(Color.rgb(128, 196, 128));
		layout.addView(t);
		
		ListView list = new ListView(getActivity());
		// ListFragment finds its list by this id, so it must stay android.R.id.list.
		list.setId(android.R.id.list);
		ChoiceAdapter adapter = new ChoiceAdapter();
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		layout.addView(list);
		
		return layout;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Are you sure you want to vote for this option?");
		
		try {
			// Both ids are read before the dialog opens, so the button listener captures fixed
			// values. If either is missing, no dialog is shown.
			final int questionId = _question.getInt("id");
			final int optionId = _question.getJSONArray("options").getJSONObject(position).getInt("id");
			
			builder.setPositiveButton("Vote", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The argument order questionId, optionId is what VoteTask places into the
					// request.
					new VoteTask().execute(questionId, optionId);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class ChoiceAdapter extends BaseAdapter {
		/**
		 * Get the number of options to be displayed.
		 * 
		 * @return The number of options to be displayed (the size of the options list).
		 */
		@Override
		public int getCount() {
			if (_question != null) {
				try {
					return _question.getJSONArray("options").length();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
	
		/**
		 * Get the item in the options array at the provided position.
		 * 
		 * @param position
		 *            The position of the option, which is also the ID of the option.
		 * @return The option at the selected position, or null if it is unavailable.
		 */
		@Override
		public Object getItem(int position) {
			if (_question != null) {
				try {
					return _question.getJSONArray("options").getJSONObject(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	
		/**
		 * Get the item ID for the item at the provided position. The IDs are the same as the position of the item.
		 * 
		 * @param position
		 *            The position of the item.
		 * @return The ID of the item (same as the position).
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		/**
		 * Get the view in the list at the provided position.
		 * 
		 * @param position
		 *            The position of the view in the list.
		 * @param convertView
		 *            The old view we can recycle.
		 * @param parent
		 *            The parent list view.
		 * @return The newly populated view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout item = new LinearLayout(getActivity());
			item.setOrientation(LinearLayout.VERTICAL);
			
			TextView info = new TextView(getActivity());
			// These start at zero, so a missing field shows as "0 votes by 0 voters" with an empty
			// bar.
			int votes = 0, voters = 0, you = 0, total_votes = 0;
			try {
				JSONObject option = _question.getJSONArray("options").getJSONObject(position);
				info.setText(option.getString("value"));
				
				votes = option.getInt("votes");
				voters = option.getInt("voters");
				you = option.getInt("you");
				
				// The bar maximum is the sum over all options. For example, with options at 3, 1
				// and 0 votes, this row's 3 fills 3 of 4 (75%).
				for (int i = 0; i < _question.getJSONArray("options").length(); i++) {
					total_votes += _question.getJSONArray("options").getJSONObject(i).getInt("votes");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			info.setTextSize(24);
			item.addView(info);
			
			TextView tally = new TextView(getActivity());
			
			String tallyText = String.valueOf(votes);
			if (votes == 1) tallyText += " vote";
			else tallyText += " votes";

			tallyText += " by " + String.valueOf(voters);
			if (voters == 1) tallyText += " voter";
			else tallyText += " voters";
			
			// The "by you" part appears only for a positive count. For example, 3, 2 and 1 give "3
			// votes by 2 voters including 1 vote by you".
			if (you > 0) {
				tallyText += " including " + String.valueOf(you);
				if (you == 1) tallyText += " vote";
				else tallyText += " votes";
			
				tallyText += " by you";
			}
			
			tally.setText(tallyText);
			item.addView(tally);
			
			ProgressBar p = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
			p.setIndeterminate(false);
			// set the maximum first so the progress is not clamped to the default maximum
			p.setMax(total_votes);
			p.setProgress(votes);
			
			item.addView(p);
			
			return item;
		}
	}
	
	/**
	 * Sends the vote off the UI thread and reports the result. It expects args[0] as the question
	 * id and args[1] as the option id.
	 */
	private class VoteTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... args) {
			try {
				JSONArray request = new JSONArray();
				// Request shape: ["vote", [key, questionId, optionId]].
				request.put(0, "vote");
				
				JSONArray vote_args = new JSONArray();
				vote_args.put(0, MainMenuActivity.getKey());
				vote_args.put(1, args[0]);
				vote_args.put(2, args[1]);
				
				request.put(1, vote_args);

				JSONObject response = Server.queryServer(request);
				if (response != null) {
					Log.d("VoteFragment", response.toString());
					// The reply must carry a boolean "voted". A null reply or a missing field
					// yields false.
					return response.getBoolean("voted");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;	
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			if (res == true) {
				Toast.makeText(getActivity(), "Your vote has been counted.", Toast.LENGTH_SHORT).show();
				// On success the data is refreshed, then this fragment is popped to return to the
				// previous screen.
				MainMenuActivity.refresh();
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				Toast.makeText(getActivity(), "There was an error processing your vote.  Please try again later.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
