/*
 * Collects a manual recording from the user (title, channel, repeat mode, date, start and end
 * time) and returns it to the calling activity as serialized XML. onCreate deserializes the
 * channel list from the "channels" extra and seeds the start calendar with now and the end one
 * hour later. customizeLayout then binds labels, pickers and drop-downs, and onRepeatChanged shows
 * the controls that the repeat mode uses. Pickers and drop-down dialogs write into the shared
 * calendars and into the selected_channel and selected_repeat indices. The ok button runs
 * onConfirm, which builds a ManualSchedule from that state and stores it in the received intent
 * before returning it with RESULT_OK.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bravara.dvblink_common.ChannelsList;
import com.bravara.dvblink_common.ManualSchedule;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AddRecordingActivity extends BaseActivity {

	/**
	 * Drop-down list adapter over a fixed string array; each row is a none_profile_row layout
	 * showing one string, and the row at index selected is painted dark gray while the rest are
	 * black, marking the current choice.
	 */
	public class DropDownAdapter extends BaseAdapter  implements View.OnClickListener {
		Context context;
		/**
		 * Index of the highlighted row; the constructor does not clamp it, so callers clamp it
		 * first, as both dialogs below do.
		 */
		public int selected; 
		String[] strings;
		View.OnClickListener listener;
		public DropDownAdapter(Context _context, String[] _strings, int _selected) {
			context = _context;
			strings = _strings;
			selected = _selected;
		}
		public Context getContext() {
			return context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			try {
				if(row == null) {
					// A recycled row is reused as is, with only its text and color reset below; a
					// new row is inflated only when the list has none to offer.
					row = RelativeLayout.inflate(context, R.layout.none_profile_row, null);
				}
	
		   		TextView label = (TextView) row.findViewById(R.id.profiles_row_text);
		   		label.setText((String)getItem(position));
		   		
		   		// Comparing each position to selected repaints recycled rows too, so a row reused
		   		// from the highlighted slot loses its gray.
		   		row.setBackgroundColor(position == selected ?
		   				getContext().getResources().getColor(R.color.dark_gray) :
		   				getContext().getResources().getColor(R.color.black));
			}
			catch (Exception e) {
				String err = e.getMessage();
				System.out.println(err);
				e.printStackTrace();
			}
	        return row;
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
			return 0;
		}

		@Override
		public void onClick(View v) {
			listener.onClick(v);
		}
	}

	// back is ignored; the page is left through the ok/cancel buttons
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * The intent that started the page; onConfirm adds the schedule to it, and the ok button hands
	 * the same object back as the result.
	 */
	Intent intent;
	/**
	 * Display names of the repeat modes, in the order that the index constants below assume.
	 */
	ArrayList<String> repeat_modes;
	/**
	 * Holds the chosen date plus the start hour and minute; end_calendar holds the end hour and
	 * minute, and onConfirm moves it onto the start date before use.
	 */
	Calendar start_calendar;
	Calendar end_calendar;
	Context context_;
	int pickerTheme;

	EditText title_edit;
	
    TextView channel_value;
    ImageView date_icon;
	TextView date_value;
	ImageView repeat_icon;
	TextView repeat_value;
	TextView start_value;
	TextView end_value;

	TableRow days_layout;

	/**
	 * Indices into repeat_modes: 0 is once, then daily, weekly and custom, matching the order in
	 * which onCreate adds the names.
	 */
	final int repeat_daily = 1;
	final int repeat_weekly = 2;
	final int repeat_custom = 3;
	/**
	 * One bit per weekday, indexed by Calendar.DAY_OF_WEEK (1 is Sunday, 7 is Saturday), so
	 * Calendar.TUESDAY (3) maps to 4; slot 0 is never used as a day.
	 */
	final int mask[]= {0, 1, 2, 4, 8, 16, 32, 64};
	
	/**
	 * Stays null until onCreate deserializes a list; customizeLayout and onConfirm skip the
	 * channel when it is null or empty.
	 */
	ChannelsList channels_ = null;
	int selected_channel = 0;
	int selected_repeat = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show_exit_dialog = false;
		try {
			context_ = this;
			// Dialog pickers follow the activity theme: the dark holo theme for AppTheme and the
			// light one for any other theme.
			pickerTheme = (themeId == R.style.AppTheme) ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT;
			setContentView(R.layout.add_recording);
			
			this.setTitle(language_manager_.GetString(LocaleStrings.IDS_ADD_RECORDING_PAGE_TITLE));
			intent = getIntent();
			// The caller passes its channels as XML in the "channels" extra.
			String xml = intent.getStringExtra("channels");
			channels_ = (ChannelsList)Serializer.deserialize(xml, ChannelsList.class);
			
			repeat_modes = new ArrayList<String>();
			repeat_modes.add(language_manager_.GetString(LocaleStrings.IDS_REPEAT_ONCE));
			repeat_modes.add(language_manager_.GetString(LocaleStrings.IDS_REPEAT_DAILY));
			repeat_modes.add(language_manager_.GetString(LocaleStrings.IDS_REPEAT_WEEKLY));
			repeat_modes.add(language_manager_.GetString(LocaleStrings.IDS_REPEAT_CUSTOM));
			
			start_calendar = Calendar.getInstance(Locale.getDefault());
			end_calendar = Calendar.getInstance(Locale.getDefault());
			// The pickers set only hours and minutes, so the seconds of now are dropped.
			start_calendar.set(Calendar.SECOND, 0);
			start_calendar.set(Calendar.MILLISECOND, 0);
			// The end defaults to one hour after the start, e.g. a start of 14:05 gives an end of
			// 15:05.
			end_calendar.setTimeInMillis(start_calendar.getTimeInMillis() + 3600*1000L);
			// customizeLayout assigns title_edit, repeat_value, date_icon and date_value, so it
			// must run before the two calls below that use them.
			customizeLayout();
			// The default title is set once, so that a typed title survives a repeat change.
			title_edit.setText(language_manager_.GetString(LocaleStrings.IDS_MANUAL_SCHEDULE));

			// Applies the initial once mode: the weekday row is hidden and the date stays enabled.
			onRepeatChanged();

			final ImageView okButton = (ImageView)this.findViewById(R.id.add_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onConfirm();
					// The returned intent is the received one, now also carrying the
					// "manual_schedule" extra that onConfirm set.
					AddRecordingActivity.this.setResult(Activity.RESULT_OK, intent);
					AddRecordingActivity.this.finish();//finishing activity
				}
			});

			final ImageView cancelButton = (ImageView)this.findViewById(R.id.add_cancel);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel returns no data, so the caller gets no schedule.
					setResult(Activity.RESULT_CANCELED);
					AddRecordingActivity.this.finish();//finishing activity
				}
			});
		}
		catch(Exception e) {
			// Any failure during setup is only printed, leaving the page partly built.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sets every label and binds all click listeners. It runs at creation and again after each
	 * repeat choice; each run re-reads the date and time texts from the calendars but leaves the
	 * typed title and the checked days as they are.
	 */
	void customizeLayout() {
		TextView text = (TextView)findViewById(R.id.text_title);
		text.setText(language_manager_.GetString(LocaleStrings.IDS_ADD_RECORDING_PAGE_TITLE));
		text = (TextView)findViewById(R.id.text_subtitle);
		text.setText(language_manager_.GetString(LocaleStrings.IDS_ADD_RECORDING_DESC));
		
		text = (TextView)findViewById(R.id.title_label);
		text.setText(language_manager_.GetString(LocaleStrings.IDS_TITLE));
		text = (TextView)findViewById(R.id.channel_label);
		text.setText(language_manager_.GetString(LocaleStrings.IDS_CHANNEL));
		text = (TextView)findViewById(R.id.repeat_label);
		text.setText(language_manager_.GetString(LocaleStrings.IDS_REPEAT));
		text = (TextView)findViewById(R.id.date_label);
		text.setText(language_manager_.GetString(LocaleStrings.IDS_DATE));
		text = (TextView)findViewById(R.id.start_label);
		text.setText(language_manager_.GetString(LocaleStrings.IDS_START_TIME));
		text = (TextView)findViewById(R.id.end_label);
		text.setText(language_manager_.GetString(LocaleStrings.IDS_END_TIME));
		
		title_edit = (EditText)findViewById(R.id.title_edit);
		
		date_value = (TextView)findViewById(R.id.date_edit);
		// Utils takes seconds, so milliseconds are divided by 1000 for every date and time shown
		// on this page.
		date_value.setText(Utils.UtcToShortDateString(context_, start_calendar.getTimeInMillis()/1000));
		final View.OnClickListener date_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int year = start_calendar.get(Calendar.YEAR);
				int month = start_calendar.get(Calendar.MONTH);
				int day = start_calendar.get(Calendar.DAY_OF_MONTH);
				String title = language_manager_.GetString(LocaleStrings.IDS_DATES_PAGE_TITLE);
				CustomDatePickerDialog   datePicker = new CustomDatePickerDialog(AddRecordingActivity.this, title, pickerTheme,
		                new DatePickerDialog.OnDateSetListener() {
		                    @Override
		                    public void onDateSet(DatePicker view, int year,
		                                          int monthOfYear, int dayOfMonth) {
		                    	// Only year, month and day change; the start hour and minute
		                    	// already in the calendar are kept.
		                    	start_calendar.set(year, monthOfYear, dayOfMonth);
		       					date_value.setText(Utils.UtcToShortDateString(context_, start_calendar.getTimeInMillis()/1000));
		                    }
		                }, year, month, day);
		        datePicker.setTitle(title);
				datePicker.show();
			}
		};
		date_value.setOnClickListener(date_listener);
		
		start_value = (TextView)findViewById(R.id.start_edit);
		start_value.setText(Utils.UtcToShortTimeString(this, start_calendar.getTimeInMillis()/1000));
		final View.OnClickListener start_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = start_calendar.get(Calendar.HOUR_OF_DAY);
				int minute = start_calendar.get(Calendar.MINUTE);
				TimePickerDialog timePicker = new TimePickerDialog(AddRecordingActivity.this, pickerTheme,
		                new TimePickerDialog.OnTimeSetListener() {
		                    @Override
		                    public void onTimeSet(TimePicker timePicker, int selectedHour,
		                                          int selectedMinute) {
		                    	// The end calendar is left untouched here, so a start set after
		                    	// the end is handled by the next-day case in onConfirm.
		                    	start_calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
		                    	start_calendar.set(Calendar.MINUTE, selectedMinute);
		                    	start_value.setText(Utils.UtcToShortTimeString(context_, start_calendar.getTimeInMillis()/1000));
		                    }
		                }, hour, minute, true);//true sets 24 hrs format
				timePicker.setTitle(language_manager_.GetString(LocaleStrings.IDS_TIME_PICKER_PAGE_TITLE));
				timePicker.show();
			}
		};
		start_value.setOnClickListener(start_listener);
		
		end_value = (TextView)findViewById(R.id.end_edit);
		end_value.setText(Utils.UtcToShortTimeString(context_, end_calendar.getTimeInMillis()/1000));
		final View.OnClickListener end_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = end_calendar.get(Calendar.HOUR_OF_DAY);
				int minute = end_calendar.get(Calendar.MINUTE);
				TimePickerDialog timePicker = new TimePickerDialog(AddRecordingActivity.this, pickerTheme,
		                new TimePickerDialog.OnTimeSetListener() {
		                    @Override
		                    public void onTimeSet(TimePicker timePicker, int selectedHour,
		                                          int selectedMinute) {
		                    	end_calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
		                    	end_calendar.set(Calendar.MINUTE, selectedMinute);
		                    	end_value.setText(Utils.UtcToShortTimeString(context_, end_calendar.getTimeInMillis()/1000));
		                    }
		                }, hour, minute, true);//true sets 24 hrs format
				timePicker.setTitle(language_manager_.GetString(LocaleStrings.IDS_TIME_PICKER_PAGE_TITLE));
				timePicker.show();
			}
		};
		end_value.setOnClickListener(end_listener);

		// With no channels, the channel row gets no text or listener and channel_value stays null.
		if(channels_ != null && channels_.size() != 0) {
			final View.OnClickListener channel_listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChannelsDialog((View) v.getTag());
				}
			};

			channel_value = (TextView) findViewById(R.id.channel_edit);
			channel_value.setText(channels_.get(selected_channel).Name);
			// The text view is its own tag, and the icon below gets the same tag, so either click
			// anchors the popup at the channel text.
			channel_value.setTag(channel_value);
			channel_value.setOnClickListener(channel_listener);
			ImageView channel_icon = (ImageView) findViewById(R.id.channel_icon);
			channel_icon.setTag(channel_value);
			channel_icon.setOnClickListener(channel_listener);
		}
		
		repeat_value = (TextView)findViewById(R.id.repeat_edit);
		repeat_value.setText(repeat_modes.get(selected_repeat));
		repeat_value.setTag(repeat_value);
		final View.OnClickListener repeat_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepeatDialog((View)v.getTag());
			}
		};
		repeat_value.setOnClickListener(repeat_listener);
		repeat_icon = (ImageView)findViewById(R.id.repeat_icon);
		repeat_icon.setTag(repeat_value);
		repeat_icon.setOnClickListener(repeat_listener);
		
		date_icon = (ImageView)findViewById(R.id.date_icon);
		date_icon.setOnClickListener(date_listener);
		ImageView start_icon = (ImageView)findViewById(R.id.start_icon);
		start_icon.setOnClickListener(start_listener);
		ImageView end_icon = (ImageView)findViewById(R.id.end_icon);
		end_icon.setOnClickListener(end_listener);
		
		Locale locale = language_manager_.GetLocale();
		DateFormatSymbols symbols = new DateFormatSymbols(locale);
		// getShortWeekdays is indexed by the Calendar day constants with slot 0 empty, so child i
		// gets name i+1 and bit mask[i+1]: child 0 is Sunday.
		String dayNames[] = symbols.getShortWeekdays();

		days_layout = (TableRow)findViewById(R.id.days_layout);
		int cnt = days_layout.getChildCount();
		// Assumes each child of the row is a CheckBox and that there are at most seven of them.
		for(int i = 0; i < cnt; i++) {
			CheckBox cb = (CheckBox)days_layout.getChildAt(i);
			cb.setText(dayNames[i+1]);
			cb.setTag(mask[i+1]);
		}
	}
	
	/**
	 * Shows the channel names as a drop-down popup placed at the anchor view v and highlights the
	 * current channel; a pick stores its index, updates the channel text and closes the popup.
	 */
	protected void showChannelsDialog(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater(); 
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.pop_up_window, (ViewGroup)findViewById(R.id.pop_up_window));

        ListView lv = (ListView) ll.findViewById(R.id.pop_up_list_view);

        builder.setView(ll);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.black)));
       
		// A sample row, never shown, gives getDropDownWidth the text view that the names are
		// measured with; its result becomes the popup width.
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.none_profile_row,
				(ViewGroup) findViewById(R.id.none_profile_row));

		TextView text_view = (TextView) rl.findViewById(R.id.profiles_row_text);
        
        ArrayList<String> arChannels=new ArrayList<String>(channels_.size());
        for(int i = 0; i < channels_.size(); i++) {
        	arChannels.add(i, channels_.get(i).Name);
        }
        String[] strings = arChannels.toArray(new String[arChannels.size()]);
        
        final int wd = getDropDownWidth(text_view, strings, null);

        // Resets an out-of-range index to the first channel before the adapter uses it for
        // highlighting.
        if((selected_channel < 0) || (selected_channel >= channels_.size()))
        	selected_channel = 0;
        
        DropDownAdapter adapter = new DropDownAdapter(this, strings, selected_channel);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selected_channel = position;
				TextView channel_value = (TextView) findViewById(R.id.channel_edit);
				channel_value.setText(channels_.get(selected_channel).Name);
				dialog.dismiss();
			}
		});

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Once the dialog is shown, its window is resized to the measured width and pinned
        // top-left at the anchor's screen coordinates, so the list opens over the field it belongs
        // to.
        int coord[] = {0,0};
        v.getLocationOnScreen(coord);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = wd;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = coord[0];
		lp.y = coord[1];
        dialog.getWindow().setAttributes(lp);
	}
	/**
	 * Works like showChannelsDialog but lists the repeat modes, and its width measurement also
	 * passes the row's edit icon to getDropDownWidth.
	 */
	protected void showRepeatDialog(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater(); 
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.pop_up_window, (ViewGroup)findViewById(R.id.pop_up_window));

        ListView lv = (ListView) ll.findViewById(R.id.pop_up_list_view);

        builder.setView(ll);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources()
                .getColor(R.color.black)));
       
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.none_profile_row,
				(ViewGroup) findViewById(R.id.none_profile_row));

		TextView text_view = (TextView) rl.findViewById(R.id.profiles_row_text);
		ImageView image_view = (ImageView) rl.findViewById(R.id.profiles_row_edit);
        
        String[] strings = repeat_modes.toArray(new String[repeat_modes.size()]);
        
        final int wd = getDropDownWidth(text_view, strings, image_view);

        if((selected_repeat < 0) || (selected_repeat >= strings.length))
        	selected_repeat = 0;
        
        DropDownAdapter adapter = new DropDownAdapter(this, strings, selected_repeat);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selected_repeat = position;
				// onRepeatChanged updates the mode text and the visibility of controls, then
				// customizeLayout refreshes all labels and listeners.
				onRepeatChanged();
				customizeLayout();
				dialog.dismiss();
			}
		});

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        int coord[] = {0,0};
        v.getLocationOnScreen(coord);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = wd;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = coord[0];
		lp.y = coord[1];
        dialog.getWindow().setAttributes(lp);
	}
	/**
	 * The date icon is disabled and the date text greyed for daily and custom, whose days come
	 * from the day mask rather than the date; only custom shows the weekday checkboxes.
	 */
	protected void onRepeatChanged() {
		repeat_value.setText(repeat_modes.get(selected_repeat));
		View days = findViewById(R.id.days_layout);
		days.setVisibility(selected_repeat == repeat_custom ? View.VISIBLE : View.GONE);
		boolean date_enabled = (selected_repeat != repeat_custom) && (selected_repeat != repeat_daily);
		date_icon.setEnabled(date_enabled);
		int color = getResources().getColor(date_enabled ? R.color.white : R.color.dark_gray);
		date_value.setTextColor(color);
	}

	/**
	 * Builds a ManualSchedule from the page state: the start in seconds, a duration taken from the
	 * end time, and a day mask and keep count chosen by the repeat mode; it then stores the
	 * schedule as XML on the intent.
	 */
	void onConfirm() {
		ManualSchedule sch = new ManualSchedule();
		// Without a channel the schedule names none, and the server refuses it.
		if(channels_ != null && channels_.size() != 0)
			sch.ChannelID = channels_.get(selected_channel).ID;
		sch.Title = title_edit.getText().toString();
		sch.StartTime = start_calendar.getTimeInMillis()/1000;
		
    	// Keeps the end hour and minute but moves them onto the start's date, so the comparison
    	// below sees only clock times.
    	end_calendar.set(Calendar.YEAR, start_calendar.get(Calendar.YEAR));
    	end_calendar.set(Calendar.DAY_OF_YEAR, start_calendar.get(Calendar.DAY_OF_YEAR));
		// E.g. a start of 22:00 and an end of 01:30 put the end at 01:30 on the start day, earlier
		// than the start, so this branch runs; a start of 14:00 and an end of 15:30 take the else
		// branch and give 5400 s.
		if(end_calendar.getTimeInMillis() < start_calendar.getTimeInMillis()) {
			// end time lies on the next day: count from midnight (23:59 plus one minute)
			start_calendar.set(Calendar.HOUR_OF_DAY, 23);
			start_calendar.set(Calendar.MINUTE, 59);
			// Continuing the example: 23:59 plus 60 s is midnight, and adding (1*60+30)*60 = 5400
			// s gives 01:30 on the next day, so Duration is 12600 s (3.5 h). This also moves
			// start_calendar to 23:59, after StartTime was already read.
			long dt = start_calendar.getTimeInMillis()/1000 + 60;
			dt += (end_calendar.get(Calendar.HOUR_OF_DAY)*60 + end_calendar.get(Calendar.MINUTE))*60;
			sch.Duration = (int)(dt - sch.StartTime);
		}
		else
			sch.Duration = (int)(end_calendar.getTimeInMillis()/1000 - sch.StartTime);
		
		switch(selected_repeat) {
		case repeat_daily:
			// Every bit is set, so all seven weekday bits of mask are included.
			sch.DayMask = 0xff;
			sch.RecordingsToKeep = 0;
			break;
		case repeat_weekly:
            // Weekly records on the weekday of the chosen date, e.g. a Wednesday (DAY_OF_WEEK 4)
            // gives mask 8.
            int day = start_calendar.get(Calendar.DAY_OF_WEEK);
			sch.DayMask = mask[day];
			sch.RecordingsToKeep = 0;
			break;
		case repeat_custom:
			sch.DayMask = 0;
			sch.RecordingsToKeep = 0;

			// Checkbox i stands for DAY_OF_WEEK i+1, the same offset that customizeLayout used, so
			// bits are ORed by position, not by the tag.
			for(int i = 0; i < days_layout.getChildCount(); i++) {
				CheckBox cb = (CheckBox)days_layout.getChildAt(i);
				if(cb.isChecked()) {
					sch.DayMask |= mask[i+1];
				}
			}
			break;
		default:
			sch.DayMask = 0;
			// The once mode, index 0, sends an empty mask and a keep count of 1.
			sch.RecordingsToKeep = 1;
			break;
		}
		
		// The caller reads the schedule back from the "manual_schedule" extra of the result
		// intent.
		String xml = Serializer.serialize(sch);
		intent.putExtra("manual_schedule", xml);
	}
}
