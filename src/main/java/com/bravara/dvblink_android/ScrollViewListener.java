/*
 * Callback for a view's new and previous scroll offsets, with its sender.
 */
package com.bravara.dvblink_android;

public interface ScrollViewListener {
	void onScrollChanged(Object sender, int x, int y, int oldx, int oldy);
}
