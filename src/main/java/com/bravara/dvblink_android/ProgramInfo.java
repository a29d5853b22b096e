/*
 * Shows one programme or recording as a compound view inflated from program_info. Both setInfo
 * overloads store their inputs in the fields and then call update, which writes every child view
 * from those fields: the title, HD and rerun/premiere flags, the subtitle with season and episode,
 * a time line, the genre, five rating stars and the conflict icon. A recording is first copied
 * into a new Program so that one update path serves both. Any exception in update is swallowed, so
 * the views written before the failure keep their new values.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravara.dvblink_common.Program;
import com.bravara.dvblink_common.RecordedTV;
import com.bravara.dvblink_common.Utils;

import java.util.Calendar;
import java.util.Locale;

public class ProgramInfo extends RelativeLayout {
	
	/**
	 * When set, the stars show score_ as is instead of the programme's own rating.
	 */
	protected boolean adviser_mode = false;
	protected boolean record_conflict_ = false;
	protected float score_ = 0;
	/**
	 * Recording size in bytes; zero leaves the size column off the time line.
	 */
	protected long record_size = 0;

	protected Program program_;
	protected String channel_name_;
	
	protected LanguageManager language_manager_;

	public ProgramInfo(Context context) {
		super(context);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
		li.inflate(R.layout.program_info, this);	
	}
	
	public ProgramInfo(Context context, AttributeSet attr) {
		super(context, attr);
        String infService = Context.LAYOUT_INFLATER_SERVICE;
	    LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
	    li.inflate(R.layout.program_info, this);
	}
	
	/**
	 * Stores a programme's details with its channel name, advisor score and conflict flag, then
	 * redraws.
	 */
	public void setInfo(Program _program, String _channel_name, float ps_score, boolean adviserMode, boolean record_conflict, LanguageManager _language_manager) {

		language_manager_ = _language_manager;

		channel_name_ = _channel_name;
		score_= ps_score;
		adviser_mode = adviserMode;
		program_ = _program;
		record_conflict_ = record_conflict;
		// A program has no size column, even where this view showed a recording before.
		record_size = 0;
		
		update();
	}
	
	/**
	 * Copies a recording into a fresh Program, its stars included. Fields not set here, such as
	 * IsRepeat, IsPremiere and StarsMaxNum, stay as new Program() leaves them. A nonzero Size adds
	 * a size column to the time line.
	 */
	public void setInfo(RecordedTV _record, LanguageManager _language_manager) {
		language_manager_ = _language_manager;
		
		channel_name_ = _record.ChannelName;
		score_ = _record.VideoInfo.StarsNum;
		record_size = _record.Size;
		
		program_ = new Program();
		program_.ID = _record.ObjectID;
		program_.Title = _record.VideoInfo.Title;
		program_.IsHdtv = _record.VideoInfo.IsHdtv;
		program_.Subname = _record.VideoInfo.Subname;
		program_.SeasonNum = _record.VideoInfo.SeasonNum;
		program_.EpisodeNum = _record.VideoInfo.EpisodeNum;
		program_.StartTime = _record.VideoInfo.StartTime;
		program_.Duration = _record.VideoInfo.Duration;
		program_.Keywords = _record.VideoInfo.Keywords;
		program_.StarsNum = _record.VideoInfo.StarsNum;
		adviser_mode = false;
		record_conflict_ = false;

		update();
	}

	@SuppressLint("DefaultLocale")
	public void update() {
		//update the views 
		try
		{
			//get the views
			RelativeLayout main = (RelativeLayout)findViewById(R.id.program_info_layout);
			TextView title = (TextView)main.findViewById(R.id.title_text);
			title.setText(program_.Title==null?"":program_.Title);

			//update hd-logo / rerun-premiere flag
			if (!program_.IsHdtv && !program_.IsRepeat && !program_.IsPremiere) {
					ImageView hd_image = (ImageView)main.findViewById(R.id.hd_image);
					hd_image.setVisibility(View.GONE);

					ImageView premiere_rerun_image = (ImageView)main.findViewById(R.id.rerun_premiere_image);
					premiere_rerun_image.setVisibility(View.GONE);
			} else {
				//update hd-logo (if any)
				ImageView hd_image = (ImageView)main.findViewById(R.id.hd_image);
				hd_image.setVisibility(program_.IsHdtv?View.VISIBLE:View.INVISIBLE);

				//update rerun/premier_logo (if any)
				ImageView premiere_rerun_image = (ImageView)main.findViewById(R.id.rerun_premiere_image);
				if (program_.IsRepeat || program_.IsPremiere) {
					// When both flags are set, the rerun image wins.
					premiere_rerun_image.setImageResource((program_.IsRepeat)?R.drawable.flag_rerun_light: R.drawable.flag_premiere_light);
					premiere_rerun_image.setVisibility(View.VISIBLE);
				} else {
					premiere_rerun_image.setVisibility(View.INVISIBLE);
				}
			}

			//update subname & season/episode
			String subname = "";
			if (program_.Subname != null) {
				subname = program_.Subname;
			}

			// Season 2 and episode 5 give "<season> 2, <episode> 5" with the localized words; a
			// zero number is left out.
			String sen = "";
			if (program_.SeasonNum != 0) {
				sen += String.format("%s %d", language_manager_.GetString(LocaleStrings.IDS_SEASON), program_.SeasonNum);
			}
			if (program_.EpisodeNum != 0) {
				if (program_.SeasonNum != 0)
					sen += ", ";
				sen += String.format("%s %d", language_manager_.GetString(LocaleStrings.IDS_EPISODE), program_.EpisodeNum);
			}

			// "Pilot" with that text gives "Pilot  |  <season> 2, <episode> 5"; with no subname
			// the season text stands alone.
			if (subname.isEmpty())
				subname += sen;
			else if (!sen.isEmpty())
				subname += "  |  " + sen;

			TextView episode_text = (TextView)findViewById(R.id.episode_text);
			episode_text.setText(subname);

			//update time
			String today_str = null;

			//check if today
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			// StartTime is in UTC seconds, so it is scaled to milliseconds. The day and year are
			// taken in the default time zone, so "today" follows the device clock.
			cal.setTimeInMillis(program_.StartTime	* 1000L);
			int then_day_of_year = cal.get(Calendar.DAY_OF_YEAR);
			int then_year = cal.get(Calendar.YEAR);

			cal.setTimeInMillis(Utils.CurrentUtc()	* 1000L);
			int now_day_of_year = cal.get(Calendar.DAY_OF_YEAR);		
			int now_year = cal.get(Calendar.YEAR);

			if (then_day_of_year == now_day_of_year && then_year == now_year){
				today_str = language_manager_.GetString(LocaleStrings.IDS_TODAY);
			}
			else{
				today_str = Utils.UtcToShortDateString(getContext(), program_.StartTime);
			}

			String start_time_string = Utils.UtcToShortTimeString(getContext(), program_.StartTime);
			String end_time_string = Utils.UtcToShortTimeString(getContext(), program_.StartTime + program_.Duration);

			// Duration is in seconds, and integer division drops the remainder: 5430 gives 90
			// minutes.
			int duration = program_.Duration/60;			
			String duration_string = String.format(Locale.getDefault(), "%s %d %s", language_manager_.GetString(LocaleStrings.IDS_DURATION), duration, language_manager_.GetString(LocaleStrings.IDS_MINUTE));

			if (record_size == 0) {
				subname = String.format("%s  |  %s  |  %s - %s  |  %s", channel_name_, today_str, start_time_string,
						end_time_string, duration_string);
			} else {
				// Bytes become MB by dividing by 1024*1024; above 1000 MB the value is shown in
				// GB, so 2,147,483,648 bytes gives 2048 MB and then "2.0" GB.
				double size = (record_size / (1024.0 * 1024.0));
				String size_label;
				if (size > 1000) {
					size /= 1024.0;
					size_label = language_manager_.GetString(LocaleStrings.IDS_SIZE_GB_STRING);
				} else {
					size_label = language_manager_.GetString(LocaleStrings.IDS_SIZE_MB_STRING);
				}
				subname = String.format("%s  |  %s  |  %s - %s  |  %s | %.1f %s", channel_name_, today_str, start_time_string,
						end_time_string, duration_string, size, size_label);
			}

			TextView time_text = (TextView)findViewById(R.id.time_text);
			time_text.setText(subname);

			//update genre
			String genre = "";

			if (program_.Keywords != null && program_.Keywords.isEmpty() == false) {
				// "Drama/Comedy" is shown as "Drama, Comedy".
				genre = program_.Keywords.replace("/", ", ");
			}

			TextView genre_text = (TextView)findViewById(R.id.genre_text);
			genre_text.setText(genre);

			//update the stars
			double stars_num;
			boolean half_star = false;
			int[] stars = new int[]{R.id.star_image1, R.id.star_image2, R.id.star_image3, R.id.star_image4, R.id.star_image5};

			if (adviser_mode) {
				stars_num = score_;
			} else {
				// Outside advisor mode a nonzero StarsMaxNum scales the rating to a five-star
				// range; otherwise StarsNum is used as is. The result is capped at 5.
				if (program_.StarsMaxNum != 0) {
					stars_num = program_.StarsNum * 5 / program_.StarsMaxNum;
				} else {
					stars_num = program_.StarsNum;
				}
			}
			if (stars_num > 5) stars_num = 5;
			
			int int_stars = (int)stars_num;
			
			// A fraction above 0.7 rounds up and one below 0.3 rounds down; anything between adds
			// a half star. So 3.8 gives 4 full stars, 3.5 gives 3 and a half, and 3.2 gives 3. The
			// cap at 5 leaves no fraction, so a half star always has a slot left.
			if ((stars_num - int_stars) >0.7){
				int_stars++;
				half_star = false;
			}
			else {
				if ((stars_num - int_stars) <0.3){
					half_star = false;
				}
				else{
					half_star = true;
				}
			}
			
			int counter = 0;
			for (counter = 0; counter<int_stars; counter++){
				ImageView star_icon = (ImageView)findViewById(stars[counter]);
				star_icon.setImageResource(R.drawable.flag_rating_full_dark);
				star_icon.setVisibility(View.VISIBLE);
			}

			if (half_star){
				ImageView star_icon = (ImageView)findViewById(stars[counter]);
				star_icon.setImageResource(R.drawable.flag_rating_half_dark);
				star_icon.setVisibility(View.VISIBLE);
				counter++;
			}

			// The remaining slots get empty stars, so all five images are always shown.
			for (int i=counter; i<5; i++){
				ImageView star_icon = (ImageView)findViewById(stars[i]);
				star_icon.setImageResource(R.drawable.flag_rating_none_dark);
				star_icon.setVisibility(View.VISIBLE);
			}
			
			//update the conflict
			ImageView conflict_image = (ImageView)findViewById(R.id.conflict_image);
			conflict_image.setVisibility(record_conflict_?View.VISIBLE:View.INVISIBLE);
		}
		catch (Exception err){
			
		}
	}

}
