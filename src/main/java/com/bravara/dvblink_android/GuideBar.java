/*
 * A custom View that draws one channel's row of a TV program guide as a strip of blocks positioned
 * along a time axis. Incoming programs become GuideBarItem entries whose pixel extents come from
 * TimeLineBuilder.GridTimePxPosition and are kept in start-time order in items_. Gaps between them
 * and the edges of the timeline become placeholder items in empty_items_. After each load or
 * merge, fast_access_map_ is rebuilt so onDraw and GetProgramForX can turn an x coordinate into an
 * item index through ten-pixel buckets instead of scanning. Each program draws in a normal layout,
 * or in a star-rating layout when setRecommendations supplied a matching entry with a non-negative
 * rating. EmptyGuideBar is a separate view for a channel with no data.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.bravara.dvblink_common.Program;
import com.bravara.dvblink_common.ProgramsList;
import com.bravara.dvblink_common.Recommendation;
import com.bravara.dvblink_common.RecommendationProgram;
import com.bravara.dvblink_common.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

public class GuideBar extends View{
	
 
	/**
	 * Density-independent sizes. The constructor multiplies the offset, bitmap-offset and margin
	 * values by the display density to fill the pixel fields below; the two font heights are read
	 * from dimension resources instead.
	 */
	double name_font_height_dp_ = 18;
	double sec_height_dp_ = 15;
	double offset_top_bottom_dp_ = 2;
 
	double offset_left_dp_ = 5.4;
	double bmp_offset_dp_ = 4;
	double margin_dp_ = 2;
    /**
     * Bucket width in pixels for fast_access_map_. Every key in that map is a multiple of this
     * value.
     */
    final int fast_access_step = 10;
	
 
	/**
	 * Pixel sizes computed once in the two-context constructor. They stay zero on an instance made
	 * with the single-argument constructor.
	 */
	int name_font_height_;
	int sec_height_;
	int offset_top_bottom_;
 
	int offset_left_;
	int bmp_offset_;
 
	int margin_; 
	public String channel_id_;
	Context context_;
	Paint paint_;
	Rect rc_;
	/**
	 * Program items that hold real EPG data. Their list index is what fast_access_map_ stores, so
	 * any reordering requires the map to be rebuilt.
	 */
	ArrayList<GuideBarItem> items_;
	// x position rounded down to fast_access_step -> index of the item covering it
	Hashtable<Integer, Integer> fast_access_map_;
	/**
	 * Placeholder items covering time with no program, including the spans before the first item
	 * and after the last. Only addEmptyItems assigns it, replacing the whole list each time.
	 */
	ArrayList<GuideBarItem> empty_items_; 
	GuideActivity parent_activity_;
	
 
	/**
	 * Reused by onDraw for the visible area so that no Rect is allocated per frame.
	 */
	Rect clip_rect = new Rect();
	
	/**
	 * Overwritten in the constructor from a dimension resource. The dividers are stroked at half
	 * this width, and the text clip is inset by half of it.
	 */
	float divider_width = 4f; 
	
	long last_item_end_time = 0;
	
	ArrayList<Pair<Long, Long>> loaded_arreas = new ArrayList<Pair<Long, Long>>();
	
	/**
	 * Leaves every field unset. createEmptyGuideBar relies on it only to obtain an enclosing
	 * instance for EmptyGuideBar.
	 */
	public GuideBar(Context context)
	{
		super(context);
	}
	
 
	/**
	 * Sizes are resolved and the collections are allocated before insertEpg runs, because
	 * insertEpg reads context_ and fills items_ and fast_access_map_.
	 */
	public GuideBar(Context context, GuideActivity parent_activity, String channel_id, ProgramsList items, long wnd_start_time, long wnd_end_time)
	{
		super(context);
		context_ = context;
		parent_activity_ = parent_activity;
		
		// Pixels per dp, used to convert the *_dp_ fields; for example, 5.4 dp at density 2.0
		// gives an offset_left_ of 10 px.
		float scale = context.getResources().getDisplayMetrics().density;
		this.name_font_height_ = (int)this.context_.getResources().getDimension(R.dimen.guide_title_font_size);
		this.sec_height_ = (int)this.context_.getResources().getDimension(R.dimen.guide_time_font_size); 
		
		this.offset_top_bottom_ = (int)(offset_top_bottom_dp_ * scale); 
		 
		this.offset_left_ = (int)(offset_left_dp_ * scale);
		this.bmp_offset_ = (int)(bmp_offset_dp_ * scale);  
		this.margin_ = (int)(margin_dp_ * scale);
		this.divider_width = this.context_.getResources().getDimension(R.dimen.guide_divider_width);
		
		channel_id_ = channel_id; 
				
		paint_ = new Paint();
		rc_ = new Rect();
 
		items_ = new ArrayList<GuideBarItem>();
		
		fast_access_map_ = new Hashtable<Integer, Integer>();
		
		insertEpg(items);
		
	}
	
	/**
	 * EmptyGuideBar is an inner class and needs an enclosing GuideBar. A throwaway instance
	 * supplies one, and EmptyGuideBar reads only offset_left_dp_ from it.
	 */
	public static View createEmptyGuideBar(GuideActivity activity)
	{
		return (new GuideBar(activity)).new EmptyGuideBar(activity);
	}
	
	/**
	 * One block in the row. It is an inner class so the program constructor can use
	 * parent_activity_ when formatting times. is_empty_ marks placeholders that have no program
	 * data.
	 */
	protected class GuideBarItem
	{
		/**
		 * Placeholder constructor for a gap. It carries only the time span and pixel span, so
		 * drawing shows the no-information text for it.
		 */
		public GuideBarItem(Context context, long start_time, long end_time, int start_x, int end_x)
		{
			is_empty_ = true;
			start_x_ = start_x;
			end_x_ = end_x;
			episode_num = 0;
			season_num = 0;
			is_conflict = false;
			is_premiere = false;
			start_time_ = start_time;
			end_time_ = end_time;
		}
		
		/**
		 * With a null program the item stays a placeholder with zero times. Otherwise the end time
		 * is StartTime + Duration, and time_ becomes the "start - end" label drawn on the lower
		 * text line.
		 */
		public GuideBarItem(Context context, Program prg, int start_x, int end_x)
		{
			is_empty_ = true;
			start_x_ = start_x;
			end_x_ = end_x;
			episode_num = 0;
			season_num = 0;
			is_conflict = false;
			is_premiere = false;
			is_repeate = false;
			if (prg != null){			
				start_time_ = prg.StartTime;
				end_time_ = prg.StartTime + prg.Duration;
				is_empty_ = false;
				id_ = prg.ID;
				name_ = prg.Title;
				is_record = prg.IsRecord;
				is_series_record = prg.IsRepeatRecord;
				is_hd = prg.IsHdtv;
				is_premiere = prg.IsPremiere;
				is_repeate = prg.IsRepeat;
				episode_num = prg.EpisodeNum;
				season_num = prg.SeasonNum;
				// color_valid_ decides whether the genre strip is drawn along the bottom edge of
				// the block.
				color_valid_ = Constants.HasGenreColor(prg);
				color_ = context.getResources().getColor(Constants.GetColorFromGenre(prg));
				time_ = String.format("%s - %s", Utils.UtcToShortTimeString(parent_activity_, prg.StartTime), Utils.UtcToShortTimeString(parent_activity_, prg.StartTime + prg.Duration));
			}
		}
		
		public boolean is_empty_ = true;
		public boolean color_valid_ = true;
		public int start_x_;
		public int end_x_;
		public int episode_num;
		public int season_num;
		public boolean is_conflict;
		public boolean is_premiere;
		public long start_time_;
		public long end_time_;
		public boolean is_repeate;
		public String id_;
		public String name_;
		public boolean is_record;
		public boolean is_series_record;
		public boolean is_hd;
		public int color_;
		public String time_;
		
		public void setConflict(boolean conflict)
		{
			is_conflict = conflict;
		}
	}
	
 
	/**
	 * Result holder for GetProgramsToDraw. A single shared instance is returned, so callers must
	 * read idx and count before the next call.
	 */
	class GetProgramsToDrawParams{
		public int idx;
		public int count;
	}
	
	GetProgramsToDrawParams get_programs_to_draw_params_ = new GetProgramsToDrawParams();

	/**
	 * Returns the non-empty item at x, or null. Because GetProgramsToDraw(x, x) runs, both the
	 * bucket of x and the bucket after it must be mapped; for x = 137 these are buckets 130 and
	 * 140.
	 */
	public GuideBarItem GetProgramForX(int x){
		GuideBarItem ret_val = null;
		
		GetProgramsToDrawParams gpd = this.GetProgramsToDraw(x, x);
 
		int idx_start = gpd.idx;
		if (idx_start != -1){
 
			GuideBarItem gbi = items_.get(idx_start);
			if (!gbi.is_empty_){
				ret_val = gbi;				
			}
			
		}
		
		return ret_val;

	}
	
    /**
     * Maps a pixel window onto a run of consecutive item indices. For example, window 137..452
     * looks up bucket 130 for the start and bucket 460 for the end. If either lookup misses, for
     * instance because the bucket lies in a gap, idx is -1 and count is 0, so nothing is drawn.
     * items_ must be non-empty.
     */
    protected GetProgramsToDrawParams GetProgramsToDraw(int wnd_start, int wnd_end)
	{
		
 
		int idx_start = -1;
		int idx_count = 0;
 
		int s_idx = -1;
		int e_idx = -1;
		
		if (wnd_start <= items_.get(0).start_x_){
			s_idx = 0;
		}
		else{
			// Rounds down to a bucket key: 137 becomes 130.
			int s = wnd_start - (wnd_start % fast_access_step);
 
			Integer tmp = fast_access_map_.get(s);
				
			if (tmp != null){
				s_idx = (int)tmp;
			}
		}

		if (wnd_end >= items_.get(items_.size() - 1).end_x_){
			e_idx = items_.size() - 1;
		}
		else{
 
			// Rounds up one bucket so an item partly visible at the right edge is included. Both
			// 452 and 450 map to 460.
			int e = wnd_end - (wnd_end % fast_access_step) + fast_access_step;
 
			Integer tmp = fast_access_map_.get(e);
		
			if (tmp != null){
				e_idx = (int)tmp;
			}
		}
		
		if (s_idx != -1 && e_idx != -1)
		{
			idx_start = s_idx;
			idx_count = e_idx - s_idx + 1;
		}
		
		get_programs_to_draw_params_.idx = idx_start;
		get_programs_to_draw_params_.count = idx_count;
		return get_programs_to_draw_params_;
	}
    
    /**
     * Draws only the program items inside the visible rect, and then every placeholder item
     * whether it is visible or not.
     */
    @Override
    protected void onDraw(Canvas canvas) {
 
        super.onDraw(canvas);
		
		getLocalVisibleRect(clip_rect);
		
		GetProgramsToDrawParams gpd = GetProgramsToDraw(clip_rect.left, clip_rect.right);
 
		int idx_start = gpd.idx;
		int count = gpd.count;
 
		for (int i = idx_start; i < idx_start + count; i++)
		{
			GuideBarItem gbi = items_.get(i);
			
			DrawGuideItem(gbi, canvas);
		}
		
		
		for (int i = 0; i < empty_items_.size(); i++)
		{
			
			GuideBarItem gbi = empty_items_.get(i);
			
			DrawEmptyGuideItem(gbi, canvas);
		}
		
			
    }
    
 
	boolean isAdviser()
	{
		return parent_activity_.isAdviserMode();
	}
 
    /**
     * Placeholder block: fill, left and right divider lines, and the italic no-information text
     * ellipsized to the width minus the left offset. The text baseline sits one title-font height
     * above the bottom.
     */
    protected void DrawEmptyGuideItem(GuideBarItem gbi, Canvas canvas)
    {	
		Rect drawRect = new Rect();
		getLocalVisibleRect(drawRect);
 
    	
    	int start_x = gbi.start_x_;
    	int start_y = 0;
    	int end_y = getHeight();
    	
		paint_.setStyle(Paint.Style.FILL);
		paint_.setColor(isAdviser() ? parent_activity_.colorItemFillShaded : parent_activity_.colorItemFill);
		canvas.drawRect(start_x, start_y, gbi.end_x_, end_y, paint_);  	
    	
		paint_.setColor(parent_activity_.colorItemStroke);
		paint_.setStrokeWidth(divider_width / 2f);
		canvas.drawLine(start_x, start_y, start_x, end_y, paint_);

		// The right divider is centred half a divider inside end_x_. At a stroke of half a
		// divider, it then spans from end_x_ minus three quarters of a divider to end_x_ minus one
		// quarter, inside the block.
		canvas.drawLine(gbi.end_x_ - (divider_width / 2f), start_y, gbi.end_x_ - (divider_width / 2f), end_y, paint_);

    	// save/restore bracket the clip so it does not leak into blocks drawn later on the same
    	// canvas.
    	canvas.save();
    	Rect clip_rect = new Rect();
		clip_rect.set((int)(margin_ + start_x + (divider_width / 2f)),
    			margin_ + start_y,
    			(int)(gbi.end_x_ - margin_ - (divider_width / 2f)),
    			end_y - margin_);
		canvas.clipRect(clip_rect);
	 	
		paint_.setTextSize(name_font_height_);
		paint_.setColor(isAdviser() ? parent_activity_.colorItemTextShaded : parent_activity_.colorItemText);
		paint_.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

		TextPaint tp = new TextPaint(paint_);
		tp.setTextSize(name_font_height_);
		float avail = (gbi.end_x_ - start_x - offset_left_);
		String ellipsize =  TextUtils.ellipsize(parent_activity_.no_program_information_string, tp, avail, TextUtils.TruncateAt.END).toString();
    	
		canvas.drawText(ellipsize, 
                offset_left_ + start_x,
                getHeight() - this.name_font_height_, 
                paint_); 
		
	 
		canvas.restore();
    
    }
    
    /**
     * An item whose id has a recommendation with Rating >= 0 is drawn entirely by
     * DrawRecommendedGuideItem. Otherwise it gets the normal layout: time line at the bottom,
     * title at the top, and a status icon on the right.
     */
    protected void DrawGuideItem(GuideBarItem gbi, Canvas canvas)
    {	    	
    	if (recommendation_map.containsKey(gbi.id_))
    	{
    		RecommendationProgram recommendationProgram = recommendation_map.get(gbi.id_);
    		if (recommendationProgram.Rating >= 0)
    		{
    			DrawRecommendedGuideItem(gbi, canvas);
    			return;
    		}
    	}
    	
		// The HD bitmap's width is the space reserved on the time line when a record or conflict
		// icon will be drawn.
		int hd_bmp_width = this.parent_activity_.hd_bmp_.getWidth();

		Rect drawRect = new Rect();
		getLocalVisibleRect(drawRect);
    	
        parent_activity_.hd_bmp_.getHeight();
    	
 
		Rect stroke_rect = new Rect();
		
		int start_x_ = gbi.start_x_;
    	int start_y = 0;
    	int end_y = getHeight();
		

    	//канвас очищать не надо заливка
		paint_.setStyle(Paint.Style.FILL);
		paint_.setColor(isAdviser() ? parent_activity_.colorItemFillShaded : parent_activity_.colorItemFill);
		canvas.drawRect(start_x_, start_y, gbi.end_x_, end_y, paint_);  

		// An 8 px genre-colour strip along the bottom. In adviser mode the dark theme halves the
		// HSV value and the light theme quarters the saturation. For example, (120, 0.8, 0.6)
		// becomes (120, 0.8, 0.3) in the dark theme or (120, 0.2, 0.6) in the light theme.
		if (gbi.color_valid_ && useProgramColors())
		{
			paint_.setStyle(Paint.Style.FILL);
			if (isAdviser())
			{
				float hsv[] = new float[3];
				Color.colorToHSV(gbi.color_, hsv);
				if (this.parent_activity_.darkTheme()){
					hsv[2] /= 2;
				}
				else{
					hsv[1] /= 4;
				}
				int clr = Color.HSVToColor(hsv);
				paint_.setColor(clr);
			}
			else
			{
				paint_.setColor(gbi.color_); 	
			}
			
			canvas.drawRect(start_x_, end_y - 8, gbi.end_x_, end_y, paint_);			
		}


		paint_.setColor(parent_activity_.colorItemStroke);
		paint_.setStrokeWidth(divider_width / 2f);
		canvas.drawLine(start_x_, start_y, start_x_, end_y, paint_);

		canvas.drawLine(gbi.end_x_ - (divider_width / 2f), start_y, gbi.end_x_ - (divider_width / 2f), end_y, paint_);

		// Inner area between the dividers. Text baselines and icon positions are measured from its
		// top and bottom.
		stroke_rect.set((int)(start_x_ + (divider_width / 2f)),
				start_y,
				(int)(gbi.end_x_ - (divider_width / 2f)-1),
				end_y);

		// A stroke width of zero gives hairline strokes for the text and bitmaps drawn below.
		paint_.setStrokeWidth(0);

		int stroke_width = (int)divider_width; 
    	canvas.save();
    	Rect clip_rect = new Rect();

		// Uses integer half of the divider width; a 4.0 divider gives a 2 px inset on each side,
		// plus margin_.
		clip_rect.set(margin_ + start_x_ + stroke_width/2,
    			margin_ + start_y,
    			gbi.end_x_ - margin_ - stroke_width/2,
    			end_y - margin_);

		     
    	canvas.clipRect(clip_rect);
		
    	// Placeholder items stop after the frame. The restore here balances the save made above.
    	if (gbi.is_empty_)
    	{
    		canvas.restore();
    		return;
    	}

		paint_.setAntiAlias(true);

		paint_.setColor(isAdviser() ? parent_activity_.colorItemTextShaded : parent_activity_.colorItemText);

		paint_.setTypeface(CustomFont.getInstance(getContext()).getTypeFace());

        
        paint_.setTextSize(sec_height_);

		paint_.setStyle(Paint.Style.FILL_AND_STROKE);

		Bitmap record_bmp = null;
		Bitmap hd_bmp_ = parent_activity_.hd_bmp_;

		// Episode comes first, then season: episode 3 of season 2 renders as "time_ | E3S2". When
		// both are zero, only the time is shown.
		String strTime = gbi.time_;
		String ES = "";

		if (gbi.episode_num != 0){
			ES += String.format("E%d", gbi.episode_num);
		}

		if (gbi.season_num != 0){
			ES += String.format("S%d", gbi.season_num);
		}
		
		if (!ES.isEmpty()){
			strTime += " | " + ES;
		}
		
		// Width is reserved only when a record or conflict icon shares the time line.
		int wd_ = 0;
		
		if (gbi.is_conflict || gbi.is_record || gbi.is_series_record)
		{
			wd_ = hd_bmp_width;
		}

		// Copied after the time font size is set, so ellipsizing measures with the same size that
		// drawText uses.
		TextPaint tp = new TextPaint(paint_);
		
		float avail = clip_rect.width() - wd_ - offset_left_;
		
		String ellipsize =  TextUtils.ellipsize(strTime, tp, avail, TextUtils.TruncateAt.END).toString();
        
		// The time baseline sits sec_height_ above the bottom of stroke_rect. The status icon's
		// bottom edge sits on the same line.
		canvas.drawText(ellipsize,
                offset_left_ + start_x_,
                stroke_rect.bottom - this.sec_height_, 
                paint_); 
		
		
    	if (gbi.name_ != null)
    	{
			// A premiere changes paint_ to bold italic for the title only. The next item resets
			// the typeface on paint_ before drawing.
			if (gbi.is_premiere){
				paint_.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
			}
            
            paint_.setTextSize(name_font_height_);
            tp.setTextSize(name_font_height_);
            
            // The title line has no icon on it, so it gets the full clip width minus the left
            // offset.
            wd_ = 0;
            
            avail = clip_rect.width() - wd_ - offset_left_;
            
            ellipsize = TextUtils.ellipsize(gbi.name_, tp, avail, TextUtils.TruncateAt.END).toString();

            canvas.drawText(ellipsize,
                    offset_left_ + start_x_,
                    stroke_rect.top + this.name_font_height_, 
                    paint_); 
 
		} 

		paint_.setStyle(Paint.Style.STROKE);

		boolean record_bmp_present = false;
		
		if (gbi.is_conflict || gbi.is_record || gbi.is_series_record){
			record_bmp_present = true;
		}

		// Icon choice: a conflict always wins, any series flag gives the series icon, and a plain
		// record flag gives the record icon.
		if (record_bmp_present) {
			if (gbi.is_conflict){
				record_bmp = parent_activity_.warning_bmp_;
			}
			else if (gbi.is_record && !gbi.is_series_record){
				record_bmp = parent_activity_.record_bmp_;
			}
			else if (!gbi.is_record && gbi.is_series_record){
				record_bmp = parent_activity_.record_series_bmp_;
			}
			else if (gbi.is_record && gbi.is_series_record){
				record_bmp = parent_activity_.record_series_bmp_;
			}

			if (record_bmp != null){
				int wd = record_bmp.getWidth();
				int ht = record_bmp.getHeight();
				// The icon keeps its aspect ratio at a quarter of the row height. For example, a
				// 40x20 bitmap in a 100 px row is drawn 50x25, right-aligned 2 px plus half a
				// divider inside stroke_rect.
				float scale = ((float)wd) / ((float)ht);


				ht = (int)(stroke_rect.height() / 4.0);
				wd = (int)(scale * (float)ht);

 			
				rc_.set(stroke_rect.right - 2 - stroke_width/2 - wd,
						stroke_rect.bottom - sec_height_- ht,
						stroke_rect.right - 2 - stroke_width/2,
						stroke_rect.bottom - sec_height_);

				canvas.drawBitmap(record_bmp, null, rc_, paint_);
			}
		}

		// The HD badge uses the same slot as the status icon, so it appears only when no record or
		// conflict icon is shown.
		if (!record_bmp_present && gbi.is_hd) {
			hd_bmp_ = parent_activity_.hd_bmp_;

			int wd = hd_bmp_.getWidth();
			int ht = hd_bmp_.getHeight();
			float scale = ((float)wd) / ((float)ht);


			ht = (int)(stroke_rect.height() / 4.0);
			wd = (int)(scale * (float)ht);

   			
			rc_.set(stroke_rect.right - 2 - stroke_width/2 - wd,
					stroke_rect.bottom - sec_height_- ht,
					stroke_rect.right - 2 - stroke_width/2,
					stroke_rect.bottom - sec_height_);

			canvas.drawBitmap(hd_bmp_, null, rc_, paint_);
		}

		canvas.restore();
    }
    
	/**
	 * Maps a program id to its recommendation. It is filled by setRecommendations and matched
	 * against GuideBarItem.id_.
	 */
	HashMap<String, RecommendationProgram> recommendation_map = new HashMap<String, RecommendationProgram>();
	
	
    /**
     * Recommended layout: the normal fill, genre strip and dividers without adviser shading, plus
     * a row of five star icons before the time text, and localized episode/season text.
     */
    protected void DrawRecommendedGuideItem(GuideBarItem gbi, Canvas canvas)
    {	    	
    	RecommendationProgram recommendationProgram = recommendation_map.get(gbi.id_);
    	if (recommendationProgram == null) 
    		return;
    	
		
		
		int hd_bmp_width = this.parent_activity_.hd_bmp_.getWidth();
		
        parent_activity_.hd_bmp_.getHeight();
    	
		
 
		Rect stroke_rect = new Rect();
		

    	int start_y = 0;
    	int end_y = getHeight();
    	
 
		paint_.setStyle(Paint.Style.FILL);
		paint_.setColor(parent_activity_.colorItemFill);
		canvas.drawRect(gbi.start_x_, start_y, gbi.end_x_, end_y, paint_);  
		
		if (gbi.color_valid_ && useProgramColors())
		{
			paint_.setStyle(Paint.Style.FILL);
			paint_.setColor(gbi.color_);
			canvas.drawRect(gbi.start_x_, end_y - 8, gbi.end_x_, end_y, paint_);
		}
		 
		paint_.setColor(parent_activity_.colorItemStroke);
		paint_.setStrokeWidth(divider_width / 2f);
 
		canvas.drawLine(gbi.start_x_, start_y, gbi.start_x_, end_y, paint_); 

		canvas.drawLine(gbi.end_x_ - (divider_width / 2f), start_y, gbi.end_x_ - (divider_width / 2f), end_y, paint_);
		
		
		stroke_rect.set((int)(gbi.start_x_ + (divider_width / 2f)),
				start_y,
				(int)(gbi.end_x_ - (divider_width / 2f)-1),
				end_y);
		
		paint_.setStrokeWidth(0);
		
		int stroke_width = (int)divider_width; 
    	canvas.save();
    	Rect clip_rect = new Rect();
		clip_rect.set(gbi.start_x_ + margin_ + stroke_width/2,
    			margin_ + start_y,
    			gbi.end_x_ - margin_ - stroke_width/2,
    			end_y - margin_);
    
    	canvas.clipRect(clip_rect);
		
    	// score is shown as 5 stars: fractions above 0.7 round up, 0.3..0.7 give a half star
    	double stars_score = recommendationProgram.Score;
    	int full_stars_count = (int)stars_score;
    	
    	boolean semi_star = false;
    	// Fraction examples: 3.8 gives four full stars; 3.5 gives three full stars and a half
    	// star; 3.2 gives three full stars. The empty-star loop then pads the row to five.
    	if (stars_score - (int)stars_score > 0.7)
    	{
    		semi_star = false;
    		++full_stars_count;
    	}
    	else if (stars_score - (int)stars_score < 0.3)
    		semi_star = false;
    	else
    		semi_star = true;
    	
		
		Bitmap bmp = parent_activity_.star_full_bmp_;
		int bmp_wd = bmp.getWidth();
		int bmp_ht = bmp.getHeight();
		float _scale = ((float)bmp_wd) / ((float)bmp_ht);
		
		// Stars are scaled to the time-font height while keeping their aspect ratio.
		bmp_ht = this.sec_height_;
		bmp_wd = (int)(bmp_ht * _scale);		
		
		paint_.setAntiAlias(true);

		paint_.setColor(parent_activity_.colorItemText);

		paint_.setTypeface(CustomFont.getInstance(getContext()).getTypeFace());

        
        paint_.setTextSize(sec_height_);

		paint_.setStyle(Paint.Style.FILL_AND_STROKE);

		Bitmap record_bmp = null;

		String strTime = gbi.time_;
		String ES = "";

		// For episode 5 of season 2 this gives the localized episode label followed by "5/2". With
		// only a season number set, the text is "/2".
		if (recommendationProgram.Event.EpisodeNumber != 0){
			ES += String.format("%s %d", parent_activity_.language_manager_.GetString(LocaleStrings.IDS_EPISODE), recommendationProgram.Event.EpisodeNumber);
		}

		if (recommendationProgram.Event.SeasonNumber != 0){
			ES += String.format("/%d", recommendationProgram.Event.SeasonNumber);
		}
		
		if (!ES.isEmpty()){
			strTime += " | " + ES;
		}
		
		int stars_x = gbi.start_x_  +  offset_left_;
		
		Rect t_rect = new Rect();
		paint_.getTextBounds(strTime, 0, strTime.length(), t_rect);
		
		int wd_ = 0;
				
		if (gbi.is_conflict || gbi.is_record || gbi.is_series_record)
		{
			wd_ = hd_bmp_width;
		}
		
		TextPaint tp1 = new TextPaint(paint_);
		
		// The time text starts six star widths to the right (five stars plus one star of spacing),
		// so its available width shrinks by the same amount.
		float avail1 = clip_rect.width() - wd_ - bmp_wd*6;
		
		String str_el = TextUtils.ellipsize(strTime, tp1, avail1, TextUtils.TruncateAt.END).toString();
		
		canvas.drawText(str_el,
                6*bmp_wd + stars_x,
                stroke_rect.bottom - this.sec_height_, 
                paint_); 
		
		int idx = 0;
		int x = stars_x;
		// The stars' bottom edge sits 2 px below the time baseline.
		int y = stroke_rect.bottom - this.sec_height_;
		y += 2;
		// idx carries across the three loops, so half and empty stars fill the row up to five
		// positions. If more than five full stars are due, the empty-star loop draws nothing.
		for(;idx < full_stars_count ;++idx)
		{
			bmp = parent_activity_.star_full_bmp_;
		    canvas.drawBitmap(bmp, null,
		    		new Rect(x, y - bmp_ht, x+bmp_wd, y), paint_);
		    x += bmp_wd;
		}
		
		if (semi_star)
		{
			bmp = parent_activity_.star_half_bmp_;
		    canvas.drawBitmap(bmp, null,
		    		new Rect(x, y - bmp_ht, x+bmp_wd, y), paint_);
		    ++idx;
		    x += bmp_wd;
		}
		
		for(;idx < 5;++idx)
		{
			bmp = parent_activity_.star_none_bmp_;
		    canvas.drawBitmap(bmp, null,
		    		new Rect(x, y - bmp_ht, x+bmp_wd, y), paint_);
		    x += bmp_wd;
		}
		
		paint_.setTypeface(CustomFont.getInstance(getContext()).getTypeFace());

		paint_.setTextSize(name_font_height_);
        
    	if (gbi.name_ != null)
    	{
 
			if (gbi.is_premiere){
				paint_.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
			}
            
			String txt = gbi.name_;
            		
            TextPaint tp = new TextPaint(paint_);
			
            		
            // The title here may use the whole clip width, with no deduction for the left offset.
            float avail = clip_rect.width();
            String re =   TextUtils.ellipsize(txt, tp, avail, TextUtils.TruncateAt.END).toString();


            canvas.drawText(re,
                    gbi.start_x_ + offset_left_,
                    stroke_rect.top + this.name_font_height_, 
                    paint_); 
          
    	}

		paint_.setStyle(Paint.Style.STROKE);

		boolean record_bmp_present = false;
		
		if (gbi.is_conflict || gbi.is_record || gbi.is_series_record){
			record_bmp_present = true;
		}

		// Same icon rules as the normal layout. This layout never draws an HD badge.
		if (record_bmp_present) {
			if (gbi.is_conflict){
				record_bmp = parent_activity_.warning_bmp_;
			}
			else if (gbi.is_record && !gbi.is_series_record){
				record_bmp = parent_activity_.record_bmp_;
			}
			else if (!gbi.is_record && gbi.is_series_record){
				record_bmp = parent_activity_.record_series_bmp_;
			}
			else if (gbi.is_record && gbi.is_series_record){
				record_bmp = parent_activity_.record_series_bmp_;
			}

			if (record_bmp != null){
				int wd = record_bmp.getWidth();
				int ht = record_bmp.getHeight();
				float scale = ((float)wd) / ((float)ht);

   			
				ht = (int)(stroke_rect.height() / 4.0);
				wd = (int)(scale * (float)ht);

   			
				rc_.set(stroke_rect.right - 2 - stroke_width/2 - wd,
						stroke_rect.bottom - sec_height_- ht,
						stroke_rect.right - 2 - stroke_width/2,
						stroke_rect.bottom - sec_height_);

				canvas.drawBitmap(record_bmp, null, rc_, paint_);
			}
		}
        
		canvas.restore();
    }
    
	/**
	 * invalidate makes every item redraw in the normal layout on the next frame.
	 */
	public void clearRecommendations()
	{
		recommendation_map.clear(); 
		this.invalidate();
	}
	
	/**
	 * Clearing first drops recommendations missing from the new set. When two entries share an
	 * event ID, the later one replaces the earlier.
	 */
	public void setRecommendations(Recommendation recommendation)
	{
		recommendation_map.clear();
		
		for (RecommendationProgram recommendationProgram : recommendation.Programs)
		{
			recommendation_map.put(recommendationProgram.Event.ID, recommendationProgram);
		}
		
		
		this.invalidate();
	}
	
	 
	protected boolean useProgramColors(){
		return parent_activity_.useProgramColors();
	}
	
	
	/**
	 * Resets the flag on every item but does not invalidate, so the change shows only on the next
	 * redraw.
	 */
	public void clearConflicts()
	{
	 
		for (int idx = 0; idx < items_.size(); idx++)
		{
			GuideBarItem item = items_.get(idx);
			item.is_conflict = false;
		}
	}
	
	/**
	 * Updates only the first item whose id matches. Items without an id are skipped.
	 */
	public void setConflict(String program_id, boolean conflict)
	{
		for (int idx = 0; idx < items_.size(); idx++)
		{
			GuideBarItem item = items_.get(idx);
			if (item.id_ != null && item.id_.equals(program_id))
			{
				item.is_conflict = conflict;
				break;
			}
		}
	}
	
 
	/**
	 * Result holder for findProgram. A single shared instance is overwritten on each successful
	 * call.
	 */
	class FindProgramParams{
		public int idx;
		public GuideBarItem gbi;
	}
	
	final FindProgramParams find_program_params_ = new FindProgramParams();
	
	/**
	 * Linear scan by program ID that returns null when there is no match. The scan also stops at
	 * the first item whose id_ is null, so items after it are never matched.
	 */
	protected FindProgramParams findProgram(Program prg)
	{
		FindProgramParams params = null;
		
		for (int idx = 0; idx < items_.size(); idx++)
		{
			GuideBarItem item = items_.get(idx);
			if (item.id_ == null)
				break;
			if (item.id_.equals(prg.ID))
			{
				find_program_params_.idx = idx;
				find_program_params_.gbi = item;
				params = find_program_params_;
				break;
			}
		} 
		
		return params;
			
	}
	
	
	
 
	
	/**
	 * Sorts the caller's list in place by start time and appends the resulting items to items_. It
	 * then rebuilds the placeholders and adds bucket entries without clearing the map.
	 */
	public void insertEpg(ProgramsList programs)
	{
		if (programs == null || programs.size() == 0)
			return;
		
 
 
 
		Collections.sort(programs.list(), new Comparator<Program>() {
			@Override
		    public int compare(Program prg1, Program prg2) {
				return (int) (prg1.StartTime - prg2.StartTime);
		    }
		});		
		
		
		for (Program prg : programs.list())
		{
 
			
			long start_time = prg.StartTime;
			long end_time = prg.StartTime + prg.Duration;
			
			int x1 = TimeLineBuilder.GridTimePxPosition(this.context_, start_time);
			int x2 = TimeLineBuilder.GridTimePxPosition(this.context_, end_time);
			
			GuideBarItem i = new GuideBarItem(this.context_, prg, x1, x2);
			
			this.items_.add(i);
		}

		
		addEmptyItems();		
		
		this.invalidate();
		
		
        
		for (int prg_idx = 0; prg_idx < items_.size(); prg_idx++)
		{	
			// Example: an item spanning 123..158 gives candidate keys 120, 130, 140 and 150. Key
			// 120 falls outside the item, so only 130, 140 and 150 map to it. A key on a shared
			// boundary goes to the later item, since later entries overwrite earlier ones.
			int start_idx = items_.get(prg_idx).start_x_ - (items_.get(prg_idx).start_x_ % fast_access_step);
			int end_idx = items_.get(prg_idx).end_x_ - (items_.get(prg_idx).end_x_% fast_access_step);	
			for (int i = start_idx; i <= end_idx; i += fast_access_step)
			{
				if (i >= items_.get(prg_idx).start_x_ && i <= items_.get(prg_idx).end_x_){
					fast_access_map_.put(i, prg_idx);
				}
			}
		}
		
        
	}
	
	/**
	 * Merges a new batch. A program already present (found by ID) is widened to the union of its
	 * old and new time spans; an unknown one is appended. The list is then re-sorted by start
	 * time, and the placeholders and bucket map are rebuilt from scratch.
	 */
	public void addEpg(ProgramsList programs)
	{
		
		if (programs == null || programs.size() == 0)
			return;
		
 
 
 
 
		
		for (Program prg : programs.list())
		{
			
			long start_time = prg.StartTime;
			long end_time = prg.StartTime + prg.Duration;
			
 
 
			FindProgramParams fpp = this.findProgram(prg);
			if (fpp != null)
			{
				if (start_time != fpp.gbi.start_time_ || end_time != fpp.gbi.end_time_)
				{
					// Example: a stored span of 100..200 and an incoming span of 150..250 merge
					// into 100..250, and the pixel extents are recomputed from the merged times.
					start_time = Math.min(start_time, fpp.gbi.start_time_);
					end_time = Math.max(end_time, fpp.gbi.end_time_);
					
					int x1 = TimeLineBuilder.GridTimePxPosition(this.context_, start_time);
					int x2 = TimeLineBuilder.GridTimePxPosition(this.context_, end_time);
					
					fpp.gbi.start_time_ = start_time;
					fpp.gbi.end_time_ = end_time;
					fpp.gbi.start_x_ = x1;
					fpp.gbi.end_x_ = x2;
					this.items_.set(fpp.idx, fpp.gbi);
				}
			}	
			else
			{
				int x1 = TimeLineBuilder.GridTimePxPosition(this.context_, start_time);
				int x2 = TimeLineBuilder.GridTimePxPosition(this.context_, end_time);
				this.items_.add(new GuideBarItem(this.context_, prg, x1, x2));				
			}
		
		}
		
 

 
		Collections.sort(items_, new Comparator<GuideBarItem>() {
			@Override
		    public int compare(GuideBarItem i1, GuideBarItem i2) {
				return (int) (i1.start_time_ - i2.start_time_);
		    }
		});	
		
		
 

		
		addEmptyItems();		

		this.invalidate();
		
		// Sorting can move items to new indices, so stale bucket entries must be dropped before
		// the map is rebuilt.
		this.fast_access_map_.clear();
		
		

		for (int prg_idx = 0; prg_idx < items_.size(); prg_idx++)
		{
			int start_idx = items_.get(prg_idx).start_x_ - (items_.get(prg_idx).start_x_ % fast_access_step);
			int end_idx = items_.get(prg_idx).end_x_ - (items_.get(prg_idx).end_x_% fast_access_step);
			
			for (int i = start_idx; i <= end_idx; i += fast_access_step)
			{
				if (i >= items_.get(prg_idx).start_x_ && i <= items_.get(prg_idx).end_x_){
					fast_access_map_.put(i, prg_idx);
				}
			}
		}
		
		
		
	}
	
 
	/**
	 * Dumps the pixel spans of the program items, then the placeholder items, to standard output.
	 */
	void debug_print()
	{
		System.out.println("--------------------------------------------");
		for (GuideBarItem i : this.items_)
		{
			System.out.format("%d - %d\n", i.start_x_, i.end_x_);
		}
		System.out.println("............................................");
		for (GuideBarItem i : this.empty_items_)
		{
			System.out.format("%d - %d\n", i.start_x_, i.end_x_);
		}
		System.out.println("============================================");
			
	}
	
	/**
	 * Copies only the recording, premiere and repeat flags onto items that already exist.
	 * Positions, times and titles stay unchanged, and programs not already present are ignored.
	 */
	public void refreshEpg(ProgramsList programs)
	{
		
 
		
		for (Program prg : programs.list())
		{
			FindProgramParams fpp = this.findProgram(prg);
			if (fpp != null)
			{
				GuideBarItem i = fpp.gbi;
				i.is_premiere = prg.IsPremiere;
				i.is_record = prg.IsRecord;
				i.is_series_record = prg.IsRepeatRecord;
				i.is_repeate = prg.IsRepeat;	
			}
		}
		
		
		
		this.invalidate();
	}
	
 
	/**
	 * Rebuilds the gap list for the timeline window reported by TimeLineBuilder. With no items,
	 * the whole window is one gap. Otherwise there is a leading gap when the first item starts
	 * after the window (its left edge is pixel 0), a gap wherever neighbouring pixel extents do
	 * not touch, and a trailing gap when the last item ends before the window.
	 */
	protected void addEmptyItems()
	{
		empty_items_ = new ArrayList<GuideBarItem>();

  
		long epg_start_time = TimeLineBuilder.startTime(); 
		long epg_end_time = TimeLineBuilder.endTime(); 
		
		int count = this.items_.size();
		if (count == 0)
		{
			long start_time = epg_start_time;
			long end_time = epg_end_time;
 
 
			int x1 = TimeLineBuilder.GridTimePxPosition(this.context_, start_time);
			int x2 = TimeLineBuilder.GridTimePxPosition(this.context_, end_time);
			
			this.empty_items_.add(new GuideBarItem(this.context_, start_time, end_time, x1, x2));
		}
		else if (count == 1)
		{
			long start_time = 0;
			long end_time = 0;
			int x1 = 0;
			int x2 = 0;
			
			GuideBarItem i = items_.get(0);
			
			if (i.start_time_ > epg_start_time)
			{
			
 

				this.empty_items_.add(new GuideBarItem(this.context_, epg_start_time, i.start_time_, 0, i.start_x_));
			}
			
			if (i.end_time_ < epg_end_time)
			{
				start_time = i.end_time_;
				end_time = epg_end_time;
 

				x1 = i.end_x_;
				x2 = TimeLineBuilder.GridTimePxPosition(this.context_, end_time);
				
				this.empty_items_.add(new GuideBarItem(this.context_, start_time, end_time, x1, x2));
			}
		
		}
		else
		{
			long start_time = 0;
			long end_time = 0;
			int x1 = 0;
			int x2 = 0;
			
			GuideBarItem i = items_.get(0);
			
			if (i.start_time_ > epg_start_time)
			{
 

				this.empty_items_.add(new GuideBarItem(this.context_, epg_start_time, i.start_time_, 0, i.start_x_));
			}
			
			
			for (int index = 0; index < (items_.size()-1); index++)
			{
				GuideBarItem i1 = items_.get(index);
				GuideBarItem i2 = items_.get(index+1);
				
				// Gaps are detected by pixels, not time. For example, A ending at x 300 and B
				// starting at x 340 give a placeholder 300..340 spanning A's end time to B's start
				// time.
				if (i1.end_x_ != i2.start_x_)
				{
					start_time = i1.end_time_;
					end_time = i2.start_time_;
 

					x1 = i1.end_x_;
					x2 = i2.start_x_;
					
					this.empty_items_.add(new GuideBarItem(this.context_, start_time, end_time, x1, x2));
				}
			}
			
			GuideBarItem i1 = items_.get(this.items_.size()-1);
			if (i1.end_time_ < epg_end_time)
			{
				start_time = i1.end_time_;
				end_time = epg_end_time;
 

				x1 = i1.end_x_;
				x2 = TimeLineBuilder.GridTimePxPosition(this.context_, end_time);
				
				this.empty_items_.add(new GuideBarItem(this.context_, start_time, end_time, x1, x2));
			}
			
		}
		
		 
		
	}

	/**
	 * Whole-row view for a channel with no data. It fills with the item colour and draws the
	 * no-information text from the left edge of the guide scroller's visible area. Its fields
	 * shadow the outer class's fields of the same names.
	 */
	protected class EmptyGuideBar extends View 
	{ 
		int text_font_height_;
		Paint paint_;
		GuideActivity parent_activity_;
		
		TextPaint tp;
		
		int offset_left_;
		
		public EmptyGuideBar(GuideActivity parent_activity)
		{
			super(parent_activity);
			parent_activity_ = parent_activity;
			
			text_font_height_ = (int)parent_activity_.getResources().getDimension(R.dimen.guide_title_font_size);

			this.setBackgroundColor(isAdviser() ? parent_activity_.colorItemFillShaded : parent_activity_.colorItemFill);
			paint_ = new Paint(); 
            paint_.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            paint_.setTextSize(text_font_height_);
			tp = new TextPaint(paint_);
			tp.setTextSize(text_font_height_);			
			
			float scale = parent_activity_.getResources().getDisplayMetrics().density;
			offset_left_ = (int)(offset_left_dp_ * scale);
		
		}

		boolean isAdviser()
		{
			// This view's own parent_activity_ is checked for null before the activity's
			// adviser-mode flag is read.
			return parent_activity_ != null && parent_activity_.isAdviserMode();
		}


		Rect drawingRect = new Rect();
		@Override
		protected void onDraw(Canvas canvas) { 
			super.onDraw(canvas);
  
    		// Text follows horizontal scrolling: start_x is the scroller's current left edge plus
    		// the left offset.
    		parent_activity_.getGuideScroller().getDrawingRect(drawingRect);
            
            int start_x = drawingRect.left + offset_left_;
            
    		paint_.setColor(isAdviser() ? parent_activity_.colorItemFillShaded : parent_activity_.colorItemFill);
    		paint_.setStyle(Paint.Style.FILL_AND_STROKE);

    		canvas.drawRect(start_x, 0, this.getWidth() - start_x, this.getHeight(), paint_);

            
            
    		paint_.setColor(isAdviser() ? parent_activity_.colorItemTextShaded : parent_activity_.colorItemText);
    		
    		
    		// The no-information text is ellipsized to the width remaining to the right of
    		// start_x, and its baseline sits one font height above the bottom.
    		float avail = this.getWidth() - start_x;
    		String ellipsize =  TextUtils.ellipsize(parent_activity_.no_program_information_string, tp, avail, TextUtils.TruncateAt.END).toString();

    		canvas.drawText(ellipsize, 
                    start_x, 
                    (this.getHeight() - this.text_font_height_), 
                    paint_);
    	 		
		}
	}
 
}
