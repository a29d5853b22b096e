/*
 * Backs a list whose first row is a select-all button and whose other rows each pair a check box
 * with a label. Labels come from the strings array by position, with strings[0] used as the button
 * text. Ticks are written straight into the caller's checked array, and getChecked hands that same
 * array back so the caller can read the choices.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CheckerAdapter extends BaseAdapter {

	String[] strings = { "" };
	boolean[] checked;
	Context context;
	/**
	 * Holds the value the next select-all press writes. It flips after each press, so the first
	 * press ticks every entry and the second clears them all.
	 */
	boolean select_all = true;

	public CheckerAdapter(Context context_, String[] s, boolean[] check_s) {
		super();
		context = context_;
		strings = s;
		checked = check_s;
	}

	public Context getContext() {
		return context;
	}

	public boolean[] getChecked() {
		return checked;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View result = convertView;
		try {
			// Row 0 and the other rows use different layouts. A recycled view of the wrong kind,
			// found by its id, is dropped and a fresh one is inflated.
			if (result == null || (position != 0 && convertView.getId() == R.id.check_all_row)
					|| (position == 0 && convertView.getId() == R.id.checker_row)) {
				result = RelativeLayout.inflate(context, 
						position == 0 ? R.layout.check_all_row : R.layout.checker_row, null);
			}

			if (position == 0) {
				final CheckerAdapter adapter1 = this;
				Button select_button = (Button) result.findViewById(R.id.button_select);
				select_button.setText((String) getItem(position));
				select_button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int idx=0; idx < checked.length; idx++) {
							checked[idx] = select_all;
						}
						select_all = !select_all;
						adapter1.notifyDataSetChanged();
					}					
				});
				// The whole row reacts like the button, so a tap anywhere on it toggles all
				// entries.
				result.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						for (int idx=0; idx < checked.length; idx++) {
							checked[idx] = select_all;
						}
						select_all = !select_all;
						adapter1.notifyDataSetChanged();
					}					
				});
			} else {
				final int pos = position;
				CheckBox check = (CheckBox)result.findViewById(R.id.checker_row_checker);
				// checked is indexed by list position, the same as strings, so it must be at least
				// as long as strings.
				check.setChecked(checked[position]);
				check.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						checked[pos] = cb.isChecked();
					}
				});

				TextView tv = (TextView)result.findViewById(R.id.checker_row_text);
				tv.setText((String) getItem(position));
				// The label keeps its check box in its tag so the listener below can reach it.
				// Tapping the text flips both the array entry and the box.
				tv.setTag(check);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v.getTag();
						checked[pos] = !cb.isChecked();
						cb.setChecked(checked[pos]);
					}
				});
			}
		} catch (Exception e) {
			String err = e.getMessage();
			System.out.println(err);
			e.printStackTrace();
		}
		return result;
	}

	public int getCount() {
		// A null strings array gives an empty list.
		return (strings == null) ? 0 : strings.length;
	}

	public Object getItem(int position) {
		return (strings == null) ? null : strings[position];
	}

	public long getItemId(int position) {
		return 0;
	}
}
