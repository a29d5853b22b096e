/*
 * Draws a scheduled recording's episode title, followed by its channel, day, time range and
 * duration, on one line of a TextView; super.onDraw is not called, so the view's own text is not
 * drawn. The tag supplies an Object array of the Recording, the channel name and a
 * LanguageManager. When there is an episode title, the details are measured first. The title is
 * then ellipsized into the width they leave on the left, and the details are drawn after it.
 */
package com.bravara.dvblink_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bravara.dvblink_common.Recording;
import com.bravara.dvblink_common.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScheduledRecordItem extends TextView {
	/**
	 * Reused on each draw to measure the details text.
	 */
	Rect bounds = new Rect();
	Calendar calendar = Calendar.getInstance(Locale.getDefault());
	TextPaint paint_ = getPaint();
	/**
	 * Day of year at construction, compared with the recording's day to choose the Today label.
	 */
	int curDay;

	public ScheduledRecordItem(Context context) {
		super(context);
		calendar.setTime(new Date());
		curDay = calendar.get(Calendar.DAY_OF_YEAR);
	}

	public ScheduledRecordItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		calendar.setTime(new Date());
		curDay = calendar.get(Calendar.DAY_OF_YEAR);
	}

	public ScheduledRecordItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		calendar.setTime(new Date());
		curDay = calendar.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(!isInEditMode()){
			Object[] tags = (Object[])getTag();
			Recording rec = (Recording) tags[0];
			String channel = (String)tags[1];
			LanguageManager language_manager_ = (LanguageManager)tags[2];
			
			String episode = (rec.Program.Subname==null)? "" : rec.Program.Subname;
			String ES = "";
			// Season and episode parts are left out when zero, and each uses only the first
			// character of its localized word; for example, "S2/E5" if those words start with S
			// and E.
			if(rec.Program.SeasonNum!=0){
				String season = language_manager_.GetString(LocaleStrings.IDS_SEASON);
				ES += String.format("%s%d", season.substring(0,1),rec.Program.SeasonNum);
			}
			if(rec.Program.EpisodeNum!=0){
				if(rec.Program.SeasonNum!=0)
					ES+= "/";
				String episode_str = language_manager_.GetString(LocaleStrings.IDS_EPISODE);
				ES += String.format("%s%d", episode_str.substring(0,1),rec.Program.EpisodeNum);
			}

			// With a subtitle "Pilot" this gives "Pilot(S2/E5)"; without a subtitle, the code
			// alone becomes the title.
			if(episode.isEmpty()){
	            episode+=ES;
			}else if(!ES.isEmpty()) {
				episode+="("+ES+")";
			}
			
			calendar.setTimeInMillis(rec.Program.StartTime*1000L);
			int recDay = calendar.get(Calendar.DAY_OF_YEAR);
			
			// The day label that is drawn, so the details are measured with it.
			String day = recDay==curDay ? language_manager_.GetString(LocaleStrings.IDS_TODAY) : Utils.UtcToShortestDateString(getContext(),rec.Program.StartTime);
			String duration = String.format("%s % 3d %s.",language_manager_.GetString(LocaleStrings.IDS_DURATION),rec.Program.Duration/60,language_manager_.GetString(LocaleStrings.IDS_MINUTE));
			
			
			String text;
			String trunc;
			float avail;
			float y;
			int pad = 4;

			// With no title text, the details alone are drawn from the left edge.
			if(episode.isEmpty()) {
				text = String.format("%s | %s | %s-%s | %s ",channel,day,Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime),Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime+rec.Program.Duration),duration);
				
				y = canvas.getHeight()-pad;
				paint_.setColor(getCurrentTextColor());
				paint_.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(text, 0,y,paint_);
				
				
			}else {
				// The leading " | " separates the details from the title drawn before them.
				text = String.format(" | %s | %s | %s-%s | %s ",channel,day,Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime),Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime+rec.Program.Duration),duration);
				
				paint_.setTextAlign(Paint.Align.RIGHT);
				paint_.getTextBounds(text, 0, text.length(), bounds);
				// avail is the width left for the title once the details take their measured
				// width.
				avail = canvas.getWidth() - bounds.width();
				// If the title would get less than a quarter of the width, the duration word is
				// dropped and the details are measured again; for example, a width of 800 with
				// details of 650 leaves 150, which is under 200.
				if(avail<canvas.getWidth()/4) {
					duration = String.format("% 3d %s.",rec.Program.Duration/60,language_manager_.GetString(LocaleStrings.IDS_MINUTE));
					text = String.format(" | %s | %s | %s-%s | %s ",channel,day,Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime),Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime+rec.Program.Duration),duration);
					paint_.getTextBounds(text, 0, text.length(), bounds);
					avail = canvas.getWidth() - bounds.width();
				}
				
				// Cuts the title to fit within avail, ending it with an ellipsis when it is
				// shortened.
				trunc =  TextUtils.ellipsize(episode, paint_, avail, TextUtils.TruncateAt.END).toString();
				
				y = canvas.getHeight()-pad;
				paint_.setColor(getCurrentTextColor());
				paint_.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(trunc, 0,y, paint_);


				text = String.format(" | %s | %s | %s-%s | %s ",channel,day,Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime),Utils.UtcToShortTimeString(getContext(),rec.Program.StartTime+rec.Program.Duration),duration);
				paint_.setTextAlign(Paint.Align.LEFT);
				// The details start where the title's allotted space ends, so they extend towards
				// the right edge.
				canvas.drawText(text, avail,y, paint_);

			}
		}
	}
}
