/*
 * Plays a single recording URL full screen with LibVLC, with an overlay panel for audio and
 * subtitle tracks, a seek bar and play/pause. onResume requests audio focus, builds the player and
 * starts playback. onPause and onDestroy release the player, so every resume starts the URL again.
 * Player events drive the UI on shared state. The first TimeChanged after Opening sets _started,
 * which allows the panel to auto-hide and cancels the 30-second watchdog. The hide timer is a
 * background thread that is interrupted whenever the panel must stay up. Touch gestures on the
 * left half of the video change the music-stream volume.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravara.dvblink_common.ChannelsList;
import com.bravara.dvblink_common.ShareTemplate;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VLCPlayRecordActivity extends BasePopupActivity implements IVLCVout.OnNewVideoLayoutListener
{
	private final static String TAG = "Player";

	/**
	 * Created in createPlayer and set back to null in releasePlayer, so it is null while the
	 * activity is paused.
	 */
	private MediaPlayer mMediaPlayer = null;
	private LibVLC libvlc = null;
	private SurfaceView mSurfaceView = null;
	private SurfaceView mSurfaceSubtitles = null;
	private FrameLayout mVideoSurfaceFrame = null;
	private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
	private final Handler mHandler = new Handler();
	private ImageView exitButton;

	/**
	 * Track arrays read by ItemAdapter and by the list click handlers. startPlayback clears them
	 * and fillMenu refills them; null means no list of that kind.
	 */
	MediaPlayer.TrackDescription mAudioTracks[] = null;
	MediaPlayer.TrackDescription mSubTracks[] = null;
	/**
	 * Row indexes into mAudioTracks and mSubTracks that ItemAdapter marks with an icon.
	 */
	int selected_audio = 0;
	int selected_sub = 0;
	/**
	 * False from Opening until the first TimeChanged. It is read under the activity monitor by the
	 * watchdog thread and gates hideControlsPanel.
	 */
	volatile Boolean _started = false;

	ChannelsList channels = null;
	HashMap<String, ShareTemplate> programs = null;
	boolean is_panel_visible = false;

	String played_url;
	TextView played_time;
	TextView total_time;
	ImageView pause_button;
	SeekBar progressBar;
	/**
	 * Recording length in seconds from the intent extra, as shown by getTime; 0 when the extra is
	 * absent.
	 */
	int duration = 0;
	double unit = 1;
	/**
	 * Pending auto-hide timer. skipHideThread nulls it and interrupts it, which makes its sleep
	 * throw so the hide is skipped.
	 */
	Thread hide_panel_thread;

	AudioManager audioManager;
	AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

	private Toast volumeToast;
	private OnScrollTouchListener onScrollTouchListener;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		final Intent intent = getIntent();
		// The URL is kept so that every onResume can play it again after onPause has released the
		// player.
		played_url = intent.getStringExtra("channel_url");

		getWindow().setFlags(
	            WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play_record_activity);

		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		fullScreen(true);

		TextView txt = (TextView)findViewById(R.id.audio_title);
		txt.setText(language_manager_.GetString(LocaleStrings.IDS_AUDIO));

		txt = (TextView)findViewById(R.id.subtitles_title);
		txt.setText(language_manager_.GetString(LocaleStrings.IDS_SUBTITLES));

		exitButton = (ImageView)findViewById(R.id.exit_button);
		exitButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});

		played_time = (TextView)findViewById(R.id.played_time);
		total_time = (TextView)findViewById(R.id.total_time);
		// Seconds, not milliseconds: passed straight to getTime; e.g. 3725 shows as 1:02:05.
		duration = getIntent().getIntExtra("duration", 0);
		total_time.setText(getTime(duration));
		if( duration != 0 )
			unit = 1000.0/duration;

		pause_button = (ImageView)findViewById(R.id.pause_button);
		pause_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Pausing cancels the hide timer so the panel stays up while paused. Resuming
				// starts a fade-out, whose end also calls play if the player is still stopped.
				if( mMediaPlayer.isPlaying() )
				{
					skipHideThread();
					pause_button.setImageResource(R.drawable.button_play);
					mMediaPlayer.pause();
				}
				else
				{
					pause_button.setImageResource(R.drawable.button_pause);
					mMediaPlayer.play();
					hideControlsPanel();
				}
			}
		});

		mVideoSurfaceFrame = (FrameLayout) findViewById(R.id.video_frame);
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
		mSurfaceSubtitles = (SurfaceView) findViewById(R.id.surface_subtitles_view);
		mSurfaceSubtitles.setZOrderMediaOverlay(true);
		mSurfaceSubtitles.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		// One toast is reused for all volume changes, so rapid scrolls update its text rather than
		// queue new toasts.
		volumeToast = Toast.makeText(_context, "", Toast.LENGTH_LONG);

        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        final int displayWidth = displaySize.x;
		onScrollTouchListener = new OnScrollTouchListener(this) {
			@Override
			public boolean onClick() {
				if (is_panel_visible) {
					hideControlsPanel();
				} else {
					showControlsPanel();
				}
				return super.onClick();
			}

			@Override
			public void onChange(int value) {

				// A volume of 0 shows the mute text; otherwise it shows e.g. "Volume: 7" with the
				// localized label.
				volumeToast.setText(value < 1 ? language_manager_.GetString(LocaleStrings.IDS_VOLUME_MUTE) : String.format("%s: %d", language_manager_.GetString(LocaleStrings.IDS_VOLUME), value));
				volumeToast.show();
			}

			@Override
			public boolean onScrollTest(MotionEvent e1, MotionEvent e2) {

				// Returning true makes the gesture listener skip the volume change. Only scrolls
				// that start on the left half adjust volume; with a 1080 px width, a start at
				// x=700 is ignored.
				return e1.getX() > displayWidth / 2;
			}

		};
		mSurfaceView.setOnTouchListener(onScrollTouchListener);

		progressBar = (SeekBar)findViewById(R.id.progress_seekbar);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Dragging pauses in onStartTrackingTouch; releasing resumes and restarts the 3 s
				// hide timer.
				mMediaPlayer.play();
				pause_button.setImageResource(R.drawable.button_pause);
				startHideThread();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				skipHideThread();
				mMediaPlayer.pause();
				pause_button.setImageResource(R.drawable.button_play);
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, so the setProgress calls from TimeChanged do not feed back
				// into setPosition.
				if( fromUser )
				{
					// Progress runs 0..1000 and maps to a position of 0..1. With duration 3600 and
					// progress 250, pos is 900000, so the label shows 900 s as 15:00.
					long pos = duration*progress;
					mMediaPlayer.setPosition(progress*0.001f);
					played_time.setText(getTime(pos/1000));
				}
			}
		});
	}

	@SuppressLint("InlinedApi")
	private void fullScreen(boolean b)
	{
		if (b)
		{
			// Immersive sticky mode hides the status and navigation bars; a swipe brings them back
			// only briefly.
			int mUIFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE | 
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
					View.SYSTEM_UI_FLAG_FULLSCREEN | 
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
		}

		// With false, only the action bar is shown; the system UI flags set earlier are left as
		// they are.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (b)
				actionBar.hide();
			else
				actionBar.show();
		}	
	}

	/**
	 * Builds the track menus from the player's current audio and subtitle tracks. It runs right
	 * after parsing and again on each media MetaChanged event, so the lists follow tracks that
	 * appear later.
	 */
	void fillMenu()
	{
		Display display = ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
    	LinearLayout ll = (LinearLayout)findViewById(R.id.menu_layout);
    	ViewGroup.LayoutParams params = ll.getLayoutParams();
    	// The menu strip takes a quarter of the display height, e.g. 270 px on a 1080 px tall
    	// screen.
    	params.height = pt.y/4;
    	ll.setLayoutParams(params);

		mAudioTracks = mMediaPlayer.getAudioTracks();
		mSubTracks = mMediaPlayer.getSpuTracks();
		// When no subtitle array is returned, the list keeps whatever adapter it had before.
		if( mSubTracks != null )
		{
			final ListView sub_list = (ListView)findViewById(R.id.subtitles_list);
			sub_list.setAdapter(new ItemAdapter(false));
			sub_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				 public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				 {
                     selected_sub = position;
                     // List positions index the array directly; the VLC track id sent to the
                     // player is the element's id, not the position.
                     mMediaPlayer.setSpuTrack(mSubTracks[position].id);
                     sub_list.invalidateViews();
				 }
			});
			sub_list.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event)
				{
					// Any key on the list cancels the auto-hide so the panel stays while the user
					// navigates. Returning false lets the list still handle the key.
					skipHideThread();
					return false;
				}
			});
		}

		final ListView audio_list = (ListView)findViewById(R.id.audio_list);
		if( mAudioTracks != null )
		{
			audio_list.setAdapter(new ItemAdapter(true));
			audio_list.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
				 public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				 {
					 selected_audio = position;
					 mMediaPlayer.setAudioTrack(mAudioTracks[position].id);
					 audio_list.invalidateViews();
				 }
			});
			audio_list.setOnKeyListener(new View.OnKeyListener() 
			{
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) 
				{
					skipHideThread();
					return false;
				}
			});
			// The highlighted audio row is row 1 when the player reports more than one audio
			// track, otherwise row 0. The player is not told to switch here.
			selected_audio = (mMediaPlayer.getAudioTracksCount() > 1 ? 1 : 0);
			audio_list.setSelection(selected_audio);
			audio_list.requestFocus();
		}
		// With no track lists at all, focus goes to the seek bar so remote keys still have a
		// target.
		if( mAudioTracks == null && mSubTracks == null )
		{
			progressBar.requestFocus();
		}
	}

	@Override 
	protected void onDestroy()
	{
		// audioManager is assigned in onResume, which always runs before the activity can be
		// destroyed.
		audioManager.abandonAudioFocus(audioFocusChangeListener);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// releasePlayer returns at once if onPause already released the player.
		releasePlayer();
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();

		skipHideThread();
		// The player is torn down on every pause, and the focus its listener holds is given up.
		// onResume recreates both and starts played_url again from its beginning.
		releasePlayer();
		// Tied to onResume: each resume requests focus with a new listener, and each pause gives
		// it up.
		audioManager.abandonAudioFocus(audioFocusChangeListener);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		audioManager = (AudioManager) this._context.getSystemService(Context.AUDIO_SERVICE);
		audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS:
					// Losing focus pauses, and regaining it resumes; other focus changes, such as
					// transient loss, are ignored.
					if (mMediaPlayer != null && mMediaPlayer.isPlaying())
						mMediaPlayer.pause();
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
						mMediaPlayer.play();
					break;
				}
			}
		};
		audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		skipHideThread();
		createPlayer();
		startPlayback(played_url);
	}

	protected void createPlayer()
	{
		// Only builds a player when none exists; releasePlayer nulls libvlc, so the next onResume
		// gets a fresh instance.
		if (libvlc == null)
		{
			ArrayList<String> options = new ArrayList<String>();
			options.add("-vv");
			// Setting 1 adds the linear deinterlace filter, 0 turns deinterlacing off, and any
			// other value passes no deinterlace options.
			int deinterlace = settings_.getValue("deinterlacing_mode", 1);
			if (deinterlace == 1)
			{
				options.add("--video-filter");
				options.add("deinterlace");
				options.add("--deinterlace-mode");
				options.add("linear");
				options.add("--deinterlace");
				options.add("-1");
			}
			else if (deinterlace == 0)
			{
				options.add("--deinterlace");
				options.add("0");//disable deinterlace
			}
			libvlc = new LibVLC(this, options);
			mMediaPlayer = new MediaPlayer(libvlc);

			mMediaPlayer.setAudioOutput("android_audiotrack");

			boolean audio_passthrough = settings_.getValue("audio_passthrough", false);
			if (audio_passthrough) {
				// With passthrough on, audio goes to the HDMI output device; otherwise it is mixed
				// to stereo.
				mMediaPlayer.setAudioOutputDevice("hdmi");
			}
			else {
				mMediaPlayer.setAudioOutputDevice("stereo");
			}

			final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
			vlcVout.setVideoView(mSurfaceView);

			// The subtitle surface is attached only when the layout has not hidden it with GONE.
			if(mSurfaceSubtitles.getVisibility() != View.GONE) {

				vlcVout.setSubtitlesView(mSurfaceSubtitles);
			}

			// Views must be attached before playback so the video has a surface; releasePlayer
			// detaches them before releasing the player.
			vlcVout.attachViews();
		}
	}

	private void startPlayback(String channel_url)
	{
		if( mMediaPlayer != null )
		{
    		// Reusing a live player: the old listeners are removed before stop() so no events from
    		// the previous media reach the UI.
    		mMediaPlayer.setEventListener(null);
    		if( mOnLayoutChangeListener != null )
    		{
    			mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
    			mOnLayoutChangeListener = null;
    		}
    		mMediaPlayer.stop();
    		mMediaPlayer.setMedia(null);
		}
		mAudioTracks = null;
		mSubTracks = null;

		try {


			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The preference is a string; it is multiplied by 1000 before reaching setAudioDelay.
			// A non-numeric value throws and lands in the catch below.
			long audio_delay = Integer.parseInt(sp.getString("audio_delay", "0")) * 1000;

			boolean passtrough = sp.getBoolean("audio_passthrough", false);

            Media mMedia = new Media(libvlc, Uri.parse(channel_url));

            // Hardware decoding is enabled, and the network cache is set to 2000 ms for the
            // stream.
            mMedia.setHWDecoderEnabled(true, true);
            mMedia.addOption(":network-caching=2000");

            mMedia.setEventListener(new Media.EventListener() {
                public void onEvent(Media.Event event) {
                    switch (event.type) {
                        case Media.Event.MetaChanged:
                            fillMenu();
                            break;
                    }
                }
            });

            // Parsing before setMedia lets fillMenu fill the lists at once; later MetaChanged
            // events refresh them.
            mMedia.parse();
            fillMenu();

            mMediaPlayer.setMedia(mMedia);
            // Only this method's reference is released once the media has been handed to the
            // player.
            mMedia.release();

            // One runnable instance is shared by the Playing event and the layout listener, so
            // removeCallbacks before post keeps at most one layout pass queued.
            final Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    updateVideoSurfaces();
                }
            };
            mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    try {
                        switch (event.type) {
                            case MediaPlayer.Event.Opening:
                                synchronized (VLCPlayRecordActivity.this) {
                                    // Each Opening rearms the watchdog: _started is reset and a
                                    // new 30 s timer thread begins.
                                    _started = false;
                                }
                                pause_button.setImageResource(R.drawable.button_play);
                                // give up if playback has not started within 30 seconds
                                Thread terminate = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // After 30 s without a TimeChanged, or if the sleep is
                                            // interrupted, terminate shows a canceled toast and
                                            // closes the activity.
                                            Thread.sleep(30 * 1000);
                                            boolean need_terminate = false;
                                            synchronized (VLCPlayRecordActivity.this) {
                                                need_terminate = !_started;
                                            }
                                            if (need_terminate)
                                                terminate();
                                        } catch (Exception ex) {
                                            terminate();
                                        }
                                    }
                                });
                                terminate.start();
                                showControlsPanel();
                                break;
                            case MediaPlayer.Event.Playing:
                                mHandler.removeCallbacks(mRunnable);
                                mHandler.post(mRunnable);
                                System.out.println("MediaPlayer.Event.Playing");
                                break;
                            case MediaPlayer.Event.TimeChanged:
                                synchronized (VLCPlayRecordActivity.this) {
                                    // Only the first time tick after Opening starts the hide timer
                                    // and switches to the pause icon; later ticks just refresh the
                                    // time.
                                    if (_started == false) {
                                        startHideThread();
                                        pause_button.setImageResource(R.drawable.button_pause);
                                    }
                                    _started = true;
                                }

                                if (mMediaPlayer != null) {
                                    long current_time = mMediaPlayer.getTime();
                                    String timeText = getTime(current_time / 1000);
                                    played_time.setText(timeText);
                                    // Position is 0..1 and the bar runs 0..1000, e.g. 0.25 becomes
                                    // 250.
                                    progressBar.setProgress((int) (mMediaPlayer.getPosition() * 1000.0f));
                                }
                                break;
                            case MediaPlayer.Event.Paused:
                                System.out.println("MediaPlayer.Event.Paused");
                                break;
                            case MediaPlayer.Event.EndReached:
                                // At the end of the recording the player is released and the
                                // activity closes; the later onPause/onDestroy calls find libvlc
                                // null and do nothing.
                                releasePlayer();
                                finish();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            mMediaPlayer.play();
            if( mOnLayoutChangeListener == null )
            {
				mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right,
							int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
						// Only a real change of bounds reruns the surface layout, because
						// unchanged layout passes would otherwise resize the surfaces again.
						if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
						{
							mHandler.removeCallbacks(mRunnable);
							mHandler.post(mRunnable);
						}
					}
				};
            }
            mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);

			// The delay is applied only when passthrough is on and the delay is nonzero.
			if( passtrough && audio_delay != 0 )
				mMediaPlayer.setAudioDelay(audio_delay);

			mMediaPlayer.setVolume(100);
		}
		catch (Exception ex)
		{
			// Any failure while building the media or listeners leaves the activity open with only
			// this toast.
			Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Formats whole seconds as m:ss under an hour and h:mm:ss from an hour up, e.g. 125 gives 2:05
	 * and 3725 gives 1:02:05.
	 */
	String getTime(long time_sec)
	{
		String text;
		long t = time_sec/3600;
		if( t == 0 )
		{
			t = time_sec/60;
			time_sec = (time_sec - t*60)%60;
			text = String.format("%d:%02d", t, time_sec);
		}
		else
		{
			long m = (time_sec - t*3600)/60;
			time_sec = (time_sec - t*3600)%60;
			text = String.format("%d:%02d:%02d", t, m, time_sec);
		}
		return text;
	}

	private void releasePlayer()
	{
		// A null libvlc means nothing was created or it was already released, which makes repeated
		// calls harmless.
		if (libvlc == null)
			return;

		// The event listener is cleared first so no TimeChanged or EndReached handler runs against
		// a player being torn down.
		mMediaPlayer.setEventListener(null);
		if( mOnLayoutChangeListener != null )
		{
			mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
			mOnLayoutChangeListener = null;
		}
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.setMedia(null);
		final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
		try
		{
			// A failure to detach is logged and ignored so that the player and LibVLC are still
			// released.
			vlcVout.detachViews();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "releasePlayer", ex);
		}
		mMediaPlayer.release();
		mMediaPlayer = null;
		libvlc.release();
		libvlc = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		// Back, Escape and Menu close the player. Play/pause key-down toggles like the on-screen
		// button. Any other key reveals the panel and is passed on to the base class.
		boolean ret = true;
		if( keyCode == KeyEvent.KEYCODE_BACK || 
    			keyCode == KeyEvent.KEYCODE_ESCAPE || 
    			keyCode == KeyEvent.KEYCODE_MENU )
		{
			finish();
		}
    	else if( keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE )
    	{
    		// The key toggles, as the pause button does.
    		pause_button.performClick();
    	}
    	else
    	{
    		showControlsPanel();
    		ret = super.onKeyDown(keyCode, keyEvent);
    	}
    	return ret;
	}

	/**
	 * The field is nulled before the interrupt so that startHideThread, called right after, never
	 * interrupts its own new thread.
	 */
	void skipHideThread()
	{
		if( hide_panel_thread != null && !hide_panel_thread.isInterrupted() )
		{
			Thread t = hide_panel_thread;
			hide_panel_thread = null;
			t.interrupt();
		}
	}

	/**
	 * The timer thread sleeps 3000 ms and then calls hideControlsPanel, which moves the UI work
	 * onto the main thread. An interrupt during the sleep ends the thread silently.
	 */
	void startHideThread()
	{
		skipHideThread();
		hide_panel_thread = new Thread(new Runnable()
		{
			@Override 
			public void run()
			{
				try
				{
					Thread.sleep(3000);
					hideControlsPanel();
				}
				catch(Exception e)
				{
				}
			}
		});
		hide_panel_thread.start();
	}

	void showControlsPanel()
	{
		// Does nothing if the panel is already shown, so repeated key presses do not restart the
		// fade-in.
		if( !is_panel_visible )
		{
			is_panel_visible = true;
			Animation fadeOn = AnimationUtils.loadAnimation(_context, R.anim.fade_on);
			final View menu = (View)findViewById(R.id.menu_layout);
			menu.setVisibility(View.VISIBLE);
			menu.startAnimation(fadeOn);

			final View progress = (View)findViewById(R.id.progress_layout);
			progress.setVisibility(View.VISIBLE);
			progress.startAnimation(fadeOn);

			progressBar.requestFocus();

			if( mMediaPlayer != null )
			{
				// The icon is synced to the real player state, since playback may have been paused
				// or resumed elsewhere.
				pause_button.setImageResource(mMediaPlayer.isPlaying() ? R.drawable.button_pause : R.drawable.button_play);
			}

			// Each showing arms the 3 s auto-hide; the panel hides only after _started is true.
			startHideThread();
			fullScreen(false);
		}
	}

	void hideControlsPanel()
	{
		// Before the first time tick the panel stays up, so the user can see that the stream is
		// still opening.
		if( _started )
		{
			final View menu = (View)findViewById(R.id.menu_layout);
			final View progress = (View)findViewById(R.id.progress_layout);

			// Called from the timer thread as well as the UI thread, so the view work is posted to
			// the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressBar.clearFocus();
					Animation fadeOff = AnimationUtils.loadAnimation(_context, R.anim.fade_off);
					fadeOff.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation) {	}						
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation)
						{
							menu.setVisibility(View.INVISIBLE);
							progress.setVisibility(View.INVISIBLE);
							// The panel counts as visible until the fade-out ends, so a tap during
							// the fade does not start a second show.
							is_panel_visible = false;

							// Hiding the panel also resumes playback left paused by the pause
							// button or a seek.
							if( mMediaPlayer != null && !mMediaPlayer.isPlaying() )
								mMediaPlayer.play();
						}
					});
					menu.startAnimation(fadeOff);
					progress.startAnimation(fadeOff);

					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

					fullScreen(true);
				}
			});
		}
	}

	/**
	 * Serves one list from mAudioTracks or mSubTracks, chosen by the constructor flag. It reads
	 * the arrays on each call, so invalidateViews is enough to show a new selection.
	 */
	public class ItemAdapter extends BaseAdapter 
	{
		boolean _audio_adapter = true;

	    public ItemAdapter(boolean audio_adapter)
	    {
	    	_audio_adapter = audio_adapter;
	    }

	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	View row = convertView;
	    	try
	    	{
		    	if(row == null)
		    	{
					LayoutInflater inflater = LayoutInflater.from(_context);
					row = inflater.inflate(R.layout.vlc_menu_row, null);
		    	}
		    	// Exceptions while binding a row are swallowed, and the row is returned as
		    	// inflated.
		    	MediaPlayer.TrackDescription track = (MediaPlayer.TrackDescription)getItem(position);
		    	if( track != null )
		    	{
		    		String text = track.name;
		    		TextView row_text = (TextView) row.findViewById(R.id.vlc_menu_row_text);
		    		row_text.setText(text);
		    		ImageView icon = (ImageView) row.findViewById(R.id.vlc_menu_row_icon);
		    		if( _audio_adapter )
		    			icon.setVisibility( selected_audio != position ? View.INVISIBLE : View.VISIBLE );
		    		else
		    			icon.setVisibility( selected_sub != position ? View.INVISIBLE : View.VISIBLE );
	            }
	    	}
	    	catch(Exception e)
	    	{
	    	}
	     	return row;
	    }
	       
	    @Override
		public int getCount()
	    {
			// With no array the list is empty instead of failing.
			int ret = 0;
			if( _audio_adapter )
			{
				if( mAudioTracks != null )
				    ret = mAudioTracks.length;
			}
			else
			{
				if( mSubTracks != null )
			        ret = mSubTracks.length;
			}
	        return ret;
	    }
	    
	    @Override
		public Object getItem(int pos)
	    {
	        MediaPlayer.TrackDescription ret = null;
			if( _audio_adapter )
			{
				if( mAudioTracks != null )
				    ret = mAudioTracks[pos];
			}
			else
			{
				if( mSubTracks != null )
			        ret = mSubTracks[pos];
			}
	        return ret;
	    }
	    
	    @Override
		public long getItemId(int pos) 
	    {
	        return pos;
	    }
	}

	private void changeMediaPlayerLayout()
	{
		// A null aspect ratio and scale 0 let VLC fit the video itself to the window size set just
		// before.
		mMediaPlayer.setAspectRatio(null);
		mMediaPlayer.setScale(0);
	}

	/**
	 * Video geometry reported through onNewVideoLayout; all zero until the first report.
	 */
	private int mVideoHeight = 0;
	private int mVideoWidth = 0;
	private int mVideoVisibleHeight = 0;
	private int mVideoVisibleWidth = 0;
	private int mVideoSarNum = 0;
	private int mVideoSarDen = 0;

	/**
	 * Sizes the video and subtitle surfaces to keep the aspect ratio inside the window. It runs on
	 * Playing, on frame bounds changes, and on each new video layout.
	 */
	private void updateVideoSurfaces() {
		int sw = getWindow().getDecorView().getWidth();
		int sh = getWindow().getDecorView().getHeight();

		// sanity check
		if (sw * sh == 0) {
			// A window not yet laid out has zero width or height, and the layout is retried on the
			// next event.
			Log.e(TAG, "Invalid surface size");
			return;
		}

		if (mMediaPlayer == null || mMediaPlayer.getVLCVout() == null) return;
		mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		if (mVideoWidth * mVideoHeight == 0) {
			// Case of OpenGL vouts: handles the placement of the video using MediaPlayer API
			lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			// With no video size known yet, the surface fills the frame and VLC scales the
			// picture.
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mSurfaceView.setLayoutParams(lp);
			lp = mVideoSurfaceFrame.getLayoutParams();
			lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mVideoSurfaceFrame.setLayoutParams(lp);
			changeMediaPlayerLayout();
			return;
		}

		if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
			// We handle the placement of the video using Android View LayoutParams
			mMediaPlayer.setAspectRatio(null);
			mMediaPlayer.setScale(0);
		}

		double dw = sw, dh = sh;
		final boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// The window sizes are swapped when they do not match the reported orientation, as they
		// can right after rotation.
		if (sw > sh && isPortrait || sw < sh && !isPortrait) {
			dw = sh;
			dh = sw;
		}

		// compute the aspect ratio
		double ar, vw;
		// Equal values, including both zero, mean square pixels. Otherwise the width is scaled by
		// the pixel aspect, e.g. 720 wide with 16:15 gives 768, and 768/576 gives ar 1.333.
		if (mVideoSarDen == mVideoSarNum) {
			/* No indication about the density, assuming 1:1 */
			vw = mVideoVisibleWidth;
			ar = (double)mVideoVisibleWidth / (double)mVideoVisibleHeight;
		} else {
			/* Use the specified aspect ratio */
			vw = mVideoVisibleWidth * (double)mVideoSarNum / mVideoSarDen;
			ar = vw / mVideoVisibleHeight;
		}

		// compute the display aspect ratio
		double dar = dw / dh;

		// Letterbox or pillarbox. On 1920x1080, dar is 1.778 and larger than 1.333, so the width
		// shrinks to 1080*1.333 = 1440 and the height stays 1080.
		if (dar < ar)
		{
			dh = dw / ar;
		}
		else
		{
			dw = dh * ar;
		}

		// The surface is sized for the full coded frame, so any cropped border lies outside the
		// visible area; when visible equals full size this is just 1440x1080.
		lp.width  = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
		lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
		mSurfaceView.setLayoutParams(lp);

		if (mSurfaceSubtitles != null) {

			mSurfaceSubtitles.setLayoutParams(lp);
		}

		lp = mVideoSurfaceFrame.getLayoutParams();
		// The frame gets the visible size, rounded down, so the surface never overflows it.
		lp.width  = (int) Math.floor(dw);
		lp.height = (int) Math.floor(dh);
		mVideoSurfaceFrame.setLayoutParams(lp);

		mSurfaceView.invalidate();
		if (mSurfaceSubtitles != null) {

			mSurfaceSubtitles.invalidate();
		}
	}

	/* IVLCVout.OnNewVideoLayoutListener */
	@Override
	public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen)
	{
		// Stores the geometry reported by the video output and recomputes the surfaces at once.
		mVideoWidth = width;
		mVideoHeight = height;
		mVideoVisibleWidth  = visibleWidth;
		mVideoVisibleHeight = visibleHeight;
		mVideoSarNum = sarNum;
		mVideoSarDen = sarDen;
		updateVideoSurfaces();
	}

	public void terminate()
	{
		
		// May be called from the watchdog thread, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(_context, language_manager_.GetString(LocaleStrings.IDS_STATUS_CANCELED), Toast.LENGTH_SHORT).show();
			}
		});
		finish();
	}

	/**
	 * Turns touches on the video into taps and vertical volume scrolls. The activity overrides the
	 * hook methods to toggle the panel, show the volume toast and choose which scrolls count.
	 */
	public class OnScrollTouchListener implements View.OnTouchListener {
		private AudioManager audioManager;
		private GestureDetector gestureDetector;
		private boolean isVertical = true;
		private int maxVolume = 0;
		private int currentVolume = 0;
		/** Steps of 20 px scrolled in this gesture and not yet added to the volume. */
		private float scrolled = 0;

		public OnScrollTouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new GestureListener());
			audioManager = (AudioManager) VLCPlayRecordActivity.this.getSystemService(Context.AUDIO_SERVICE);
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The volume is read again on each touch-down, so changes made with the hardware keys
			// are picked up.
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean is_up = (motionEvent.getAction() == MotionEvent.ACTION_UP);

			// onUp runs only for an ACTION_UP the detector did not consume. A single tap is
			// consumed by onClick, so a scroll's end applies the volume built up during the
			// gesture.
			return gestureDetector.onTouchEvent(motionEvent) || !is_up || onUp(motionEvent);
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onDown(MotionEvent e) {
				currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				scrolled = 0;
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return onClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// When onScrollTest returns true, the scroll is treated as handled and the volume
				// is left alone.
				return onScrollTest(e1, e2) || OnScrollTouchListener.this.onScroll(distanceX, distanceY);
			}
		}

		public boolean onScrollTest(MotionEvent e1, MotionEvent e2) {
			return false;
		}

		public boolean onUp(MotionEvent motionEvent) {
			// The stream volume is written once per gesture, on lift, with no system UI; while
			// scrolling only the toast shows the value.
			onSetVolume(currentVolume);

			return true;
		}

		public boolean onScroll(float distanceX, float distanceY) {
			// isVertical is true, so only scrolls with more vertical than horizontal motion count.
			// distanceY is the previous Y minus the new Y, so moving the finger up raises the
			// volume.
			if (Math.abs(distanceY) > Math.abs(distanceX) == isVertical) {
				// Every 20 px scrolled in either direction is one step. The distance is summed
				// over the scroll events, so four moves of 5 px give one step, and the part of a
				// step left over waits for the next event. The sum is then clamped to
				// 0..maxVolume.
				scrolled += distanceY / 20;
				currentVolume += (int) scrolled;
				scrolled -= (int) scrolled;
				currentVolume = Math.max(Math.min(currentVolume, maxVolume), 0);
				onChange(currentVolume);
			}

			return true;
		}

		public void onChange(int volume) {
		}

		/**
		 * Flag 0 changes the music stream without the system volume panel or sound.
		 */
		public void onSetVolume(int volume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}

		/**
		 * The default treats a tap as handled; the activity's override toggles the panel first.
		 */
		public boolean onClick() {
			return true;
		}
	}
}
