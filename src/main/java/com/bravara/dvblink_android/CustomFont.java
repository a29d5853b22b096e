/*
 * A lazily created single holder that hands out Typeface.DEFAULT for drawing guide cells.
 */
package com.bravara.dvblink_android;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typeface of the guide cells (the system default).
 */
public class CustomFont {

	private static CustomFont instance = null;
	private Typeface typeface = Typeface.DEFAULT;

	public static CustomFont getInstance(Context context) {
		if (instance == null)
			instance = new CustomFont();
		return instance;
	}

	public Typeface getTypeFace() {
		return typeface;
	}
}
