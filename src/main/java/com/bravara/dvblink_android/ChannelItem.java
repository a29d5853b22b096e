/*
 * Row view for one channel: setChannel keeps the Channel in channel_ and writes its name and, on
 * request, its number into the child views with ids name and number.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravara.dvblink_common.Channel;

public class ChannelItem extends RelativeLayout {
	public Channel channel_;

	public ChannelItem(Context context) {
		super(context);
	}
	
	public ChannelItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ChannelItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setChannel(Channel ch, boolean show_num) {
		channel_ = ch;
		TextView view = (TextView)findViewById(R.id.name);
		view.setText(ch.Name);
		
		// Otherwise the number view keeps whatever text it had.
		if(ch.Number != -1 && show_num) {
			view = (TextView)findViewById(R.id.number);
			// A positive subnumber gives text like "12.3", otherwise just "12".
			if(ch.Subnumber > 0)
				view.setText(String.format("%d.%d", ch.Number, ch.Subnumber));
			else
				view.setText(String.format("%d", ch.Number));
		}
	}
}
