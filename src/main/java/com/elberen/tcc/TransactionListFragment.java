package com.elberen.tcc;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the transactions held by MainMenuActivity. Its tab label shows the currency once
 * notifyDataUpdated runs. setTab must be called before notifyDataUpdated, or _tab is still null
 * there.
 */
public class TransactionListFragment extends SherlockListFragment {
	
	ListView _list;
	ActionBar.Tab _tab = null;

	TransactionAdapter _adapter = null;
	
	public void setTab(ActionBar.Tab tab) {
		_tab = tab;
		// Placeholder label shown until notifyDataUpdated supplies the currency.
		_tab.setText("? DD");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
		
		TextView t = new TextView(getActivity());
		t.setText(R.string.transaction_list_heading);
		t.setBackgroundColor(Color.rgb(0x80, 0xc4, 0x80));
		t.setTextSize(24);
		t.setPadding(8, 8, 8, 8);
		layout.addView(t);
		
		_list = new ListView(getActivity());
		// ListFragment finds its list by this id in a custom view, so the id must stay
		// android.R.id.list.
		_list.setId(android.R.id.list);
		
		_adapter = new TransactionAdapter();
		_list.setAdapter(_adapter);
		
		layout.addView(_list);
		
		return layout;
	}
	
	public void notifyDataUpdated() {
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
		_tab.setText(MainMenuActivity.getCurrency() + " DD");
	}
	
	private class TransactionAdapter extends BaseAdapter {
		/**
		 * Get the number of transactions to be displayed.
		 * 
		 * @return The number of transactions to be displayed (the size of the transactions list).
		 */
		@Override
		public int getCount() {
			// A null transaction array counts as an empty list rather than an error.
			return MainMenuActivity.getTransactions() != null ? MainMenuActivity.getTransactions().length() : 0;
		}
	
		/**
		 * Get the item in the transaction array at the provided position.
		 * 
		 * @param position
		 *            The position of the transaction, which is also the ID of the transaction.
		 * @return The transaction at the selected position, or 0 if it is unavailable.
		 */
		@Override
		public Object getItem(int position) {
			if (MainMenuActivity.getTransactions() != null) {
				try {
					return MainMenuActivity.getTransactions().get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return 0;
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
			// A new row is built on every call and convertView is never reused.
			LinearLayout item = new LinearLayout(getActivity());
			item.setOrientation(LinearLayout.HORIZONTAL);
			
			try {
				LinearLayout lvbox = new LinearLayout(getActivity());
				lvbox.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// With weight 0 the text column keeps only its natural width. The delta below
				// (weight 1) takes the remaining width.
				lparams.weight = 0.0f;
				item.addView(lvbox, lparams);

				// This only runs for positions below getCount, which is zero while the array is
				// null.
				JSONObject t = MainMenuActivity.getTransactions().getJSONObject(position);
				
				TextView reason = new TextView(getActivity());
				reason.setTextSize(16);
				reason.setText(t.getString("reason"));
				lvbox.addView(reason);
				
				TextView timestamp = new TextView(getActivity());
				timestamp.setText(t.getString("timestamp"));
				lvbox.addView(timestamp);
				
				TextView delta = new TextView(getActivity());
				delta.setTextSize(24);
				// Only negative deltas turn red. Zero and positive amounts keep the default
				// colour.
				int dd = t.getInt("delta");
				delta.setText(String.valueOf(dd));
				delta.setGravity(Gravity.RIGHT);
				if (dd < 0) {
					delta.setTextColor(Color.rgb(0xff, 0, 0));
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1.0f;
				item.addView(delta, params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return item;
		}
	}
	
}
