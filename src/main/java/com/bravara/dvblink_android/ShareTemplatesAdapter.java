package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Rows of share template names; a list position is the template index.
 */
public class ShareTemplatesAdapter extends BaseAdapter {

	Context context;
	String[] strings;

	// The listener is always null at the call sites; the rows have no buttons of their own.
	public ShareTemplatesAdapter(Context _context, View.OnClickListener _listener, String[] _strings) {
		context = _context;
		strings = _strings;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = RelativeLayout.inflate(context, R.layout.none_profile_row, null);
		TextView tv = (TextView) row.findViewById(R.id.profiles_row_text);
		tv.setText(strings[position]);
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
