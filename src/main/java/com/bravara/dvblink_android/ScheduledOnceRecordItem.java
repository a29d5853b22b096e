/*
 * Draws a single line of details for a one-time scheduled recording directly onto the canvas;
 * super.onDraw is not called, so the TextView's own text is not drawn. The view's tag must hold an
 * Object array of the Recording, the channel name and a LanguageManager.
 */
package com.bravara.dvblink_android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravara.dvblink_common.Recording;
import com.bravara.dvblink_common.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScheduledOnceRecordItem extends TextView {
	
	Calendar calendar = Calendar.getInstance(Locale.getDefault());
	TextPaint paint_ = getPaint();
	/**
	 * Day of year captured when the view is built and not refreshed on later draws.
	 */
	int curDay;

	public ScheduledOnceRecordItem(Context context) {
		super(context);
		calendar.setTime(new Date());
		curDay = calendar.get(Calendar.DAY_OF_YEAR);
	}

	public ScheduledOnceRecordItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		calendar.setTime(new Date());
		curDay = calendar.get(Calendar.DAY_OF_YEAR);
	}

	public ScheduledOnceRecordItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		calendar.setTime(new Date());
		curDay = calendar.get(Calendar.DAY_OF_YEAR);
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn in a layout editor preview.
		if(!isInEditMode()){
			Object[] tags = (Object[])getTag();
			// A view without a tag, or with a null recording, draws nothing.
			if(tags == null) {
				return;
			}
			Recording rec = (Recording) tags[0];
			if(rec==null)
				return;
			String channel = (String)tags[1];
			LanguageManager language_manager_ = (LanguageManager)tags[2];
			
			// StartTime is in seconds, hence the factor of 1000 for milliseconds.
			calendar.setTimeInMillis(rec.Program.StartTime*1000L);
			int recDay = calendar.get(Calendar.DAY_OF_YEAR);
			
			String day = "";
			// Duration is in seconds; for example, 5400 gives " 90", padded to three characters by
			// the space flag.
			String duration = String.format("%s % 3d %s.",language_manager_.GetString(LocaleStrings.IDS_DURATION),rec.Program.Duration/60,language_manager_.GetString(LocaleStrings.IDS_MINUTE));
			
			
			String text;
			float y;
			int pad = 4;

			
			// Recordings on the construction day read as the localized Today; others show a short
			// date.
			if(recDay==curDay)
				day = language_manager_.GetString(LocaleStrings.IDS_TODAY);
			else
				day = Utils.UtcToShortDateString(getContext(),rec.Program.StartTime);

			// End time is start plus duration, both in seconds.
			text = String.format("%s | %s | %s-%s | %s ",channel,day,Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime),Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime+rec.Program.Duration),duration);

			// The baseline sits four pixels above the bottom edge, and the text starts at the left
			// edge.
			y = canvas.getHeight()-pad;
			paint_.setColor(getCurrentTextColor());
			paint_.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(text, 0,y, paint_);
		}
	}

}
