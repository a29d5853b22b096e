/*
 * A ScrollView that passes each vertical scroll position change, together with the view itself, to
 * one optional ScrollViewListener after the base class has handled it.
 */
package com.bravara.dvblink_android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroller that reports every scroll change to its ScrollViewListener.
 */
public class ObservableVertScrollView extends ScrollView {

	private ScrollViewListener listener = null;

	public ObservableVertScrollView(Context context) {
		super(context);
	}

	public ObservableVertScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableVertScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces any earlier listener; null stops the forwarding.
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		listener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// Called after super, so the listener sees the new top edge y and the previous one oldy.
		if (listener != null)
			listener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
