/*
 * Adapts a string array into profile rows for a list. With editable false every row is a plain
 * text row. With editable true the first row, and the last one when like_this_row is set, stay
 * plain, and the other rows get delete and edit icons. Each icon is tagged with its row position
 * and routes its clicks through this adapter to the supplied listener, which reads the tag. The
 * row at index selected gets a dark gray background and the rest black.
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

public class ProfilesAdapter extends BaseAdapter implements View.OnClickListener {

	Context context;
	String[] strings;
    /**
     * Index of the highlighted row; a value outside the array highlights none.
     */
    public int selected;
    View.OnClickListener listener;

    boolean editable;
    boolean like_this_row;
    
	public ProfilesAdapter(Context _context, View.OnClickListener _listener, String[] _strings, int _selected, boolean _editable, boolean _like_this_row) {
		context = _context;
		strings = _strings;
        selected = _selected;
        listener = _listener;
        editable = _editable;
        like_this_row = _like_this_row;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
	
		try
		{
			//always inflate a new row; only editable profile rows get delete/edit clicks
			if (editable) {
				if (position==0){
					view = RelativeLayout.inflate(context, R.layout.none_profile_row, null);
				}
				else{
					if (like_this_row && position == (getCount() - 1)) {
						view = RelativeLayout.inflate(context, R.layout.none_profile_row, null);
					} else {
						view = RelativeLayout.inflate(context, R.layout.profiles_row, null);
					}
				}

				// Only rows whose inflated root carries the profiles_row id get the icons wired;
				// the plain layout has none to wire.
				if (view.getId() == R.id.profiles_row) {
					ImageView img_delete = (ImageView) view.findViewById(R.id.profiles_row_delete);
					ImageView img_edit = (ImageView) view.findViewById(R.id.profiles_row_edit);

					img_delete.setOnClickListener(this);
					img_edit.setOnClickListener(this);

					// The tag carries the row position, since the shared click listener gets only
					// the view.
					img_delete.setTag(position);
					img_edit.setTag(position);
				}
			}
			else {
				view = RelativeLayout.inflate(context, R.layout.none_profile_row, null);
			}
	
			//get the string according to position from array
			String text = (String) getItem(position);
			
			TextView tv = (TextView)view.findViewById(R.id.profiles_row_text);
			tv.setText(text);

	    	view.setBackgroundColor(position==selected?getContext().getResources().getColor(R.color.dark_gray):getContext().getResources().getColor(R.color.black));
		}
		catch (Exception err){
			String msg = err.getMessage();
			System.out.println(msg);
			err.printStackTrace();
		}
		
		return view;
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
		// Every row reports id 0, so callers must go by position.
		return 0;
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped when no listener was given.
		if (listener!=null)
			listener.onClick(v);
	}

}
