/*
 * Maps EPG times in epoch seconds to pixel widths and positions, and builds the row of half-hour
 * labels above the guide. BuildTimeline stores the guide's start and end in static fields.
 * ClearTimeline resets them to -1, and the position and pixel-to-time helpers measure from the
 * stored start. The helpers therefore give meaningful results only after BuildTimeline has run.
 */
package com.bravara.dvblink_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Pair;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravara.dvblink_common.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeLineBuilder {

    /**
     * 11.25 seconds per dp makes a 1800 s step 160 dp wide, which is 320 pixels at density 2.
     */
    static public  double seconds_per_pixel = 11.25;
    static public  long timelime_step_seconds = 1800;// 1800 seconds = half an hour

    /**
     * Set by BuildTimeline and reset to -1 by ClearTimeline; shared by every caller.
     */
    public static long epg_start_time;
    public static long epg_end_time;

    public static Pair<Long, Long> getBounds(){
        return new Pair(epg_start_time, epg_end_time);
    }

    public static long startTime() { return epg_start_time; }
    public static long endTime() { return epg_end_time; }

	public static void ClearTimeline(final TextView date_display, final LinearLayout container)
	{
		container.removeAllViews();
		epg_start_time = -1;
		epg_end_time = -1;
	}
	
	/**
	 * Rebuilds the row: one short item up to the next :00 or :30, then full steps until the end is
	 * reached, so the last item may run past epg_end_. For example, a start of 10:10 and an end of
	 * 11:20 give 10:10–10:30, 10:30–11:00 and 11:00–11:30.
	 */
	public static void BuildTimeline(final GuideActivity ga, long epg_start_, long epg_end_, final TextView date_display, final LinearLayout container){
		container.removeAllViews();
		epg_start_time = epg_start_;
		epg_end_time = epg_end_;

		long step = timelime_step_seconds;
		
		long cur_start = epg_start_time;
		long next_start;

		// the first item runs up to the next full or half hour
		Calendar sched_time = Calendar.getInstance();
		// Calendar works in the default time zone, so the half-hour boundaries are local ones; a
		// start of 10:45 moves to 11:00, and one of 10:00 moves to 10:30.
		sched_time.setTimeInMillis(cur_start*1000);
		long minutes = sched_time.get(Calendar.MINUTE);
		if (minutes < 30){
			sched_time.set(Calendar.MINUTE, 30);
			next_start = sched_time.getTimeInMillis()/1000;
		}
		else{
			// Setting hour 24 rolls over to 00 on the next day, because Calendar is lenient by
			// default.
			sched_time.set(Calendar.HOUR_OF_DAY, sched_time.get(Calendar.HOUR_OF_DAY) + 1);
			sched_time.set(Calendar.MINUTE, 0);
			next_start = sched_time.getTimeInMillis()/1000;
		}
		// TimeLineItem is an inner class, so it needs an enclosing TimeLineBuilder instance to be
		// created.
		final TimeLineBuilder.TimeLineItem tli = new TimeLineBuilder().new TimeLineItem(cur_start, next_start, ga);		
		container.addView(tli, new ViewGroup.LayoutParams(GridTimeToPxWidth(ga, cur_start, next_start), LinearLayout.LayoutParams.FILL_PARENT));
		cur_start = next_start;
		
		while (cur_start < epg_end_time){
			final TimeLineBuilder.TimeLineItem tl = new TimeLineBuilder().new TimeLineItem(cur_start, cur_start + step, ga);			
			container.addView(tl, new ViewGroup.LayoutParams(GridTimeToPxWidth(ga, cur_start, cur_start + step), LinearLayout.LayoutParams.FILL_PARENT));
			cur_start += step;
		}
		
	}
	
	public static Pair<Long, Long> GetCurrentTimeWndSeconds() {
	    Calendar c = Calendar.getInstance();
	    c.setTimeZone(TimeZone.getDefault());

	    long start_time_sec = c.getTimeInMillis()/1000;
	    // The window runs from the current moment to the stored EPG end.
	    long end_time_sec = epg_end_time;
	    
	    return new Pair<Long, Long>(start_time_sec, end_time_sec);
	}	

	@SuppressWarnings("deprecation")
	public static int GridTimeToPxWidth(final Context context, final long start_time, final long end_time){
		// Duration over seconds_per_pixel gives dp, times density gives pixels, and the cast drops
		// the fraction: 1800 s at density 1.5 gives 240 pixels.
		return (int)(((end_time - start_time) / seconds_per_pixel) * context.getResources().getDisplayMetrics().density);		
	}

    public static int GridTimePxPosition(final Context context, final long end_time){
        // The same scale as GridTimeToPxWidth, measured from the stored EPG start.
        return (int)(((end_time - epg_start_time) / seconds_per_pixel) * context.getResources().getDisplayMetrics().density);
    }

    public static long PixToGridTime(final Context context, final int pix){
        // Inverse of GridTimePxPosition: 240 pixels at density 1.5 is 240 × 11.25 / 1.5 = 1800 s
        // after the start.
        return (long)(epg_start_time + ((pix * seconds_per_pixel) / context.getResources().getDisplayMetrics().density));
    }

	
    @SuppressWarnings("deprecation")
	public static int GetNowOffset(final Context context){
    	Calendar c = Calendar.getInstance();
    	c.setTimeZone(TimeZone.getDefault());
    	long now = c.getTimeInMillis()/1000;
    	Pair<Long, Long>pt = GetCurrentTimeWndSeconds();
    	return GridTimeToPxWidth(context, pt.first, now);  		
    }
	
    public static int GetNowOffset(final Context context, long wnd_start_time){
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getDefault());
		long now = c.getTimeInMillis()/1000;
		// Negative when wnd_start_time is later than now.
		return GridTimeToPxWidth(context, wnd_start_time, now);  		
    }	
    
    
    public class TimeLineItem extends TextView{
		Date dt;
		Paint paint_ = new Paint();
		
		/**
		 * Only items that start on :00 or :30 get a time label; a first item that begins mid-slot
		 * stays blank.
		 */
		public TimeLineItem(long start_time_sec, long end_time_sec, Context context){
			super(context);
			dt = new Date(start_time_sec * 1000);
			setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			String str;
			Calendar cl = Calendar.getInstance(java.util.Locale.getDefault());
			cl.setTimeInMillis(start_time_sec*1000);
			long minutes = cl.get(Calendar.MINUTE);
			if ((minutes == 0) || (minutes == 30)){
				str = Utils.UtcToShortTimeString(getContext(), start_time_sec);
				setText(str, BufferType.NORMAL);
			}
			else{
				setText("", BufferType.NORMAL); //special case
			}
			setBackgroundColor(0xFF000000);
			// -1 is 0xFFFFFFFF, opaque white text on the black background.
			setTextColor(-1);			
			setMaxLines(1);
			setPadding(3, 1, 3, 1);			
		}
		
		public Date getTime(){
			return dt;
		}
		
		public int getHour(){
			Calendar cl = Calendar.getInstance(java.util.Locale.getDefault());
			cl.setTime(dt);
			// The hour in the default time zone.
			return cl.get(Calendar.HOUR_OF_DAY);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
		    super.onDraw(canvas);
		    paint_.setColor(-1); 
		    paint_.setStyle(Paint.Style.STROKE); 
		    // A one-pixel white line on the left edge separates each slot from the one before it.
		    canvas.drawLine(0f, 0f, 0f, getHeight() - 1, paint_);
		}
	}
    	
}
