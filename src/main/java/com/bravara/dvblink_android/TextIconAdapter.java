/*
 * Adapter for drop-down lists. Each row shows strings[position], the icon at the same index when
 * an icon array is given, and a background that marks the row at the selected index. Positions are
 * indexes into strings, whose length is the row count.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Drop-down rows of text with an optional icon (icons may be null). The row at index selected is
 * drawn dark gray and the others black.
 */
public class TextIconAdapter extends BaseAdapter {

	Context context;
	String[] strings;
	int[] icons;
	int selected;

	public TextIconAdapter(Context _context, String[] _strings, int[] _icons, int _selected) {
		context = _context;
		strings = _strings;
		icons = _icons;
		selected = _selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is, so text, icon and color are all set again below;
		// otherwise it would still show another position's values.
		if (row == null)
			row = RelativeLayout.inflate(context, R.layout.spinner_row, null);

		TextView tv = (TextView) row.findViewById(R.id.spinner_row_text);
		tv.setText(strings[position]);

		ImageView iv = (ImageView) row.findViewById(R.id.spinner_row_icon);
		// When given, icons must be at least as long as strings, because it is read at the same
		// index.
		if (icons != null) {
			iv.setImageResource(icons[position]);
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}

		// Set on every call in both cases, so a reused row that was once the selected one does not
		// keep the dark gray.
		row.setBackgroundColor(context.getResources().getColor(position == selected ? R.color.dark_gray : R.color.black));
		return row;
	}

	@Override
	public int getCount() {
		return strings.length;
	}

	@Override
	public Object getItem(int position) {
		return strings[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
