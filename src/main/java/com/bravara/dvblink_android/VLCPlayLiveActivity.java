/*
 * Plays one live TV stream full screen with libVLC and lets the user flip channels from an overlay
 * panel. The channel list and program titles come from the visible rows of the running
 * GuideActivity, and the first stream URL comes from the "channel_url" extra. onResume builds the
 * player and plays played_url, and onPause and onDestroy tear it down. A channel change is a chain
 * of server calls tracked in state_: stop the current stream, request the new stream's info, then
 * rebuild the URL and restart playback. Touch on the video toggles the panel and changes the
 * volume, and swipes on the panel browse channels.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bravara.dvblink_common.Channel;
import com.bravara.dvblink_common.ChannelsList;
import com.bravara.dvblink_common.DVBLinkChannelIdList;
import com.bravara.dvblink_common.Serializer;
import com.bravara.dvblink_common.Settings;
import com.bravara.dvblink_common.ShareTemplate;
import com.bravara.dvblink_common.ShareTemplateList;
import com.bravara.dvblink_common.StatusCode;
import com.bravara.dvblink_common.StopStream;
import com.bravara.dvblink_common.StreamInfoList;
import com.bravara.dvblink_common.StreamInfoRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Also receives libVLC video layout reports through onNewVideoLayout, which feed the surface
 * sizing in updateVideoSurfaces.
 */
public class VLCPlayLiveActivity extends BasePopupActivity  implements IVLCVout.OnNewVideoLayoutListener
{
    private static final String TAG = "Player";
    Thread hide_panel_thread;
    View live_panel, live_menu;
    private ImageView exitButton;
    private Toast volumeToast;
    AudioManager audioManager;
    /**
     * Steps of the server call chain. Only state_ready lets a new stop or play request start, so a
     * second request made while one is pending is dropped.
     */
    final int state_ready = 0, state_request_channel = 1, state_stop_play = 2, state_direct_url = 3;
    /**
     * Read by DataProcessing to route a server reply to the right handler, and set back to
     * state_ready when a reply or an error arrives.
     */
    int state_;
    GuideActivity parent_activity = GuideActivity.getInstance();

    Activity activity;
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    String client_id;
    String played_url;
    private MediaPlayer mMediaPlayer = null;
    private Media mMedia = null;
    private LibVLC libvlc = null;

    private SurfaceView mSurfaceView = null;
    private SurfaceView mSurfaceSubtitles = null;
    private FrameLayout mVideoSurfaceFrame = null;
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private final Handler mHandler = new Handler();

    MediaPlayer.TrackDescription[] mAudioTracks = null;
    MediaPlayer.TrackDescription[] mSubTracks = null;
    int selected_audio = 0;
    int selected_sub = 0;

    /**
     * Set when the first TimeChanged event arrives and cleared on Opening. It is read under the
     * activity's lock by the 30-second watchdog thread.
     */
    volatile Boolean _started = false;

    ChannelsList channels = null;

    HashMap<String, ShareTemplate> programs = null;
    /**
     * Index into channels of the channel shown on the panel. Swipes move it, and hiding the panel
     * puts it back on the channel being played.
     */
    int channel_for_panel = 0;
    String play_dvblink_channel_id = "";
    /**
     * Server handle of the stream being played, or -1 when none is known. requestStopPlay picks
     * how to stop the stream from this value.
     */
    long play_channel_handle_ = -1;
    /**
     * Starts true, so the Opening event's showLivePanel does nothing on first playback. It becomes
     * true only when the fade-in animation ends.
     */
    boolean is_panel_visible = true;

    /**
     * Video geometry reported by onNewVideoLayout. While width or height is zero,
     * updateVideoSurfaces leaves placement to the player.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    /**
     * Only sets up views, the channel list and the touch handlers here. The player itself is
     * created and started in onResume, which always follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
        Intent intent = getIntent();
        played_url = intent.getStringExtra("channel_url");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.play_live_activity);

        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fullScreen(true);

        TextView tv =  (TextView)findViewById(R.id.audio_title);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_AUDIO));
        tv =  (TextView)findViewById(R.id.subtitles_title);
        tv.setText(language_manager_.GetString(LocaleStrings.IDS_SUBTITLES));

        exitButton = (ImageView) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        live_panel = findViewById(R.id.live_panel);
        live_menu = findViewById(R.id.menu_layout);

        live_panel.setOnTouchListener(new OnSwipeTouchListener(this)
        {
            public void onSwipeLeft()
            {
                super.onSwipeLeft();
                setNextChannel();
            }

            public void onSwipeRight()
            {
                super.onSwipeRight();
                setPrevChannel();
            }

            public void onClick()
            {
                super.onClick();
                changeChannel();
            }

        });

        try
        {
            // play_channel_handle_ keeps -1 when the extra is absent, so the first stop request
            // goes by client_id instead.
            if (intent.hasExtra("play_channel_handle"))
                play_channel_handle_ = intent.getLongExtra("play_channel_handle", -1);
            if (intent.hasExtra("client_id"))
                client_id = intent.getStringExtra("client_id");
            play_dvblink_channel_id = intent.getStringExtra("play_dvblink_channel_id");

            // Copies only the channel rows still visible in the guide, in guide order. The row
            // matching play_dvblink_channel_id sets the starting panel index, and if none matches,
            // the panel starts at index 0.
            channels = new ChannelsList();
            for (int idx = 0; idx < parent_activity.channel_container.getChildCount(); idx++)
            {
                ChannelItem item = (ChannelItem) parent_activity.channel_container.getChildAt(idx);
                if (item.getVisibility() == View.VISIBLE)
                {
                    channels.add(item.channel_);
                    if (item.channel_.DVBLinkID.equals(play_dvblink_channel_id))
                        channel_for_panel = channels.size() - 1;
                }
            }

            // The "programs" extra is XML that preparePrograms turns into a map keyed by channel
            // ID. Any exception in this block is swallowed, so channels may hold only the rows
            // read before the failure.
            String prog_data = intent.getStringExtra("programs");
            preparePrograms(prog_data);
        }
        catch (Exception ex)
        {
        }

        mVideoSurfaceFrame = (FrameLayout) findViewById(R.id.video_frame);

        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
        mSurfaceSubtitles = (SurfaceView) findViewById(R.id.surface_subtitles_view);

        // A single Toast is reused so that rapid volume steps update one message instead of
        // queueing many.
        volumeToast = Toast.makeText(_context, "", Toast.LENGTH_LONG);
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        final int displayWidth = displaySize.x;

        // On the video, a tap toggles the panel and a vertical scroll changes the music stream
        // volume. onChange shows the value, for example "Volume: 7", or the mute string at 0.
        onScrollTouchListener = new OnScrollTouchListener(this)
        {
            @Override
            public boolean onClick()
            {
                if (is_panel_visible)
                {
                    hideLivePanel();
                }
                else
                    showLivePanel();
                return super.onClick();
            }

            @Override
            public void onChange(int value)
            {
                volumeToast.setText(value < 1 ? language_manager_.GetString(LocaleStrings.IDS_VOLUME_MUTE) :
                        String.format("%s: %d", language_manager_.GetString(LocaleStrings.IDS_VOLUME), value));
                volumeToast.show();
            }

            @Override
            public boolean onScrollTest(MotionEvent e1, MotionEvent e2)
            {
                // Returning true skips the volume change, so only a scroll that begins in the left
                // half of the display, such as at x 500 on a 1920 px wide screen, moves the
                // volume.
                return e1.getX() > displayWidth / 2;
            }
        };

        // The subtitle surface is placed over the video surface and made transparent so that only
        // the subtitle pixels cover the picture.
        mSurfaceView.setOnTouchListener(onScrollTouchListener);
        mSurfaceSubtitles.setZOrderMediaOverlay(true);
        mSurfaceSubtitles.getHolder().setFormat(PixelFormat.TRANSPARENT);

        state_ = state_ready;
        activateProgressBar(false);
    }

    private OnScrollTouchListener onScrollTouchListener;
    /**
     * Turns gestures into volume steps. The value shown during a scroll lives in currentVolume and
     * reaches the system only when the finger lifts, through onUp and onSetVolume.
     */
    public class OnScrollTouchListener implements View.OnTouchListener
    {
        private GestureDetector gestureDetector;
        private AudioManager audioManager;
        private boolean isVertical = true;

        /**
         * Read once at construction. currentVolume is re-read from the system at each touch down,
         * so changes made elsewhere are picked up.
         */
        private int maxVolume = 0;
        private int currentVolume = 0;
        /** Steps of 20 px scrolled in this gesture and not yet added to the volume. */
        private float scrolled = 0;

        public OnScrollTouchListener (Context c)
        {
            super();
            gestureDetector = new GestureDetector(c, new GestureListener());
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // onUp runs only on ACTION_UP and only when the detector did not consume it. A tap is
            // consumed through onSingleTapUp, so a tap never writes the volume, while the release
            // after a scroll does.
            boolean is_up = motionEvent.getAction() == MotionEvent.ACTION_UP;
            return gestureDetector.onTouchEvent(motionEvent) || !is_up || onUp(motionEvent);
        }

        /**
         * Hook for subclasses. Returning true blocks the volume change for that scroll event.
         */
        public boolean onScrollTest(MotionEvent e1, MotionEvent e2)
        {
            return false;
        }

        public boolean onUp(MotionEvent event)
        {
            onSetVolume(currentVolume);
            return true;
        }

        /**
         * isVertical is true, so only scroll events whose vertical distance exceeds the horizontal
         * one count. For example, three events of 8 px upward give 0.4, 0.8 and 1.2 steps, so the
         * volume rises by one on the third and 0.2 carries over.
         */
        public boolean onScroll(float distanceX, float distanceY)
        {
            if (Math.abs(distanceY) > Math.abs(distanceX) == isVertical)
            {
                // GestureDetector reports distance as previous minus current position, so moving
                // the finger up is positive and raises the volume. Each 20 px is one step in
                // either direction. The distance is summed over the scroll events, and the part of
                // a step left over waits for the next event.
                scrolled += distanceY / 20;
                int dy = (int) scrolled;
                scrolled -= dy;
                currentVolume += dy;
                // Clamps to 0..maxVolume. With a maximum of 15, a current value of 14 plus 3 steps
                // gives 15.
                currentVolume = Math.max(Math.min(currentVolume, maxVolume), 0);
                onChange(currentVolume);
            }
            return true;
        }

        /**
         * Hook called after each changed value during a scroll, before anything is written to the
         * system.
         */
        public void onChange(int value)
        {

        }

        public void onSetVolume(int value)
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        }


        public boolean onClick()
        {
            return true;
        }


        /**
         * Bridges GestureDetector callbacks into the outer listener's hooks.
         */
        private final class GestureListener extends GestureDetector.SimpleOnGestureListener
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Starts each gesture from the real stream volume and drops any fractional step
                // left from the previous gesture.
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                scrolled = 0;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return onClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // onScrollTest is checked first, so when it returns true the outer onScroll does
                // not run at all.
                return onScrollTest(e1, e2) || OnScrollTouchListener.this.onScroll(distanceX, distanceY);
            }
        }
    }

    /**
     * Maps swipes, taps, double taps and long presses on a view to empty hooks that callers
     * override. In this activity it is used for the channel panel.
     */
    public class OnSwipeTouchListener implements View.OnTouchListener
    {
        private GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context c)
        {
            gestureDetector = new GestureDetector(c, new GestureListener());
        }

        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            return gestureDetector.onTouchEvent(motionEvent);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener
        {
            /**
             * A fling counts as a swipe only when it moved more than 100 px along its main axis
             * and was faster than 100 px per second on that axis.
             */
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            /**
             * Returning true on down is needed for GestureDetector to go on and report the fling
             * and tap of the same gesture.
             */
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                onClick();
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                onDoubleClick();
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                onLongClick();
                super.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                boolean result = false;
                try
                {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // The axis with the larger movement wins. For example, dx -250 and dy 40 is a
                    // left swipe, while dx 30 and dy 200 is checked as a down swipe.
                    if (Math.abs(diffX) > Math.abs(diffY))
                    {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                        {
                            if (diffX > 0)
                                onSwipeRight();
                            else
                                onSwipeLeft();
                        }
                    }
                    else
                    {
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
                        {
                            if (diffY > 0)
                                onSwipeDown();
                            else
                                onSwipeUp();
                        }
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                // result is never changed, so a fling is never reported as consumed.
                return result;
            }
        }

        public void onSwipeRight()
        {
        }

        public void onSwipeLeft()
        {
        }

        public void onSwipeUp()
        {
        }

        public void onSwipeDown()
        {
        }

        public void onClick()
        {
        }

        public void onDoubleClick()
        {
        }

        public void onLongClick()
        {
        }
    }

    /**
     * Gives up the audio focus and the keep-screen-on flag before releasing the player.
     * releasePlayer returns early if onPause has already released it.
     */
    @Override
    protected void onDestroy()
    {
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing tears the player down and gives up the audio focus. onResume rebuilds it,
        // asks for the focus again and replays played_url.
        skipHideThread();
        releasePlayer();
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    /**
     * The AudioManager is looked up here, so it only exists after the first resume. onPause and
     * onDestroy depend on it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {

            @Override
            public void onAudioFocusChange(int focusChange)
            {
                // Only a full gain or loss is handled. A gain resumes a paused player, a loss
                // pauses it, and transient losses are ignored.
                switch (focusChange)
                {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (mMediaPlayer != null)
                        {
                            if (!mMediaPlayer.isPlaying())
                                mMediaPlayer.play();
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (mMediaPlayer != null)
                        {
                            if (mMediaPlayer.isPlaying())
                                mMediaPlayer.pause();
                        }
                        break;
                }
            }

        };
        // Focus is requested on every resume with a new listener, and onPause abandons it.
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Cancels any pending panel hide, then builds a fresh player and replays played_url, which
        // is either the launch URL or the last URL built by processStartPlay.
        skipHideThread();
        createPlayer();
        restartPlayer();
    }

    /**
     * Called with a server reply. The reply is handled on the UI thread because the handlers touch
     * views and the player. The current state_ picks the handler, and a reply that arrives in
     * state_ready is ignored.
     */
    public void DataProcessing(String command, final Object response)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (state_ == state_request_channel)
                    processStartPlay(response);
                else if (state_ == state_stop_play)
                    processStopPlay(response);
                else if (state_ == state_direct_url)
                    processStartPlay(response);
            }
        });
    }

    /**
     * Shows the server error text, if a language manager exists, and unlocks the state so the user
     * can try another channel.
     */
    public void ErrorProcessing(String command, StatusCode error)
    {
        if (language_manager_ != null)
        {
            String msg = String.format("%s", language_manager_.ErrorToString(error));
            Toast.makeText(_context,  String.format("%s", msg), Toast.LENGTH_SHORT).show();
        }
        state_ = state_ready;
        activateProgressBar(false);
    }

    /**
     * Wraps from the first channel to the last. With 5 channels, index 0 becomes 4. This only
     * moves the panel, and playback changes when the panel is tapped.
     */
    void setPrevChannel()
    {
        if (channel_for_panel == 0)
            channel_for_panel = channels.size() - 1;
        else
            channel_for_panel--;
        updateLivePanel();
    }

    /**
     * Wraps from the last channel to the first. With 5 channels, index 4 becomes 0.
     */
    void setNextChannel()
    {
        channel_for_panel++;
        if (channel_for_panel == channels.size())
            channel_for_panel = 0;
        updateLivePanel();
    }

    /**
     * Starts a channel change by stopping the current stream. The new channel is requested only
     * after the stop reply, in processStopPlay.
     */
    void changeChannel()
    {
        play_dvblink_channel_id = channels.get(channel_for_panel).DVBLinkID;
        requestStopPlay();
        return;
    }

    /**
     * A fresh empty map is made before parsing, so after a parse failure programs is empty rather
     * than holding stale entries.
     */
    void preparePrograms(String xml)
    {
        try
        {
            programs = new HashMap<String, ShareTemplate>();
            ShareTemplateList shares = (ShareTemplateList) Serializer.deserialize(xml, ShareTemplateList.class);
            if (shares != null)
            {
                for (int iidx = 0; iidx < shares.size(); iidx++)
                {
                    ShareTemplate sh = shares.get(iidx);
                    programs.put(sh.ID, sh);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Builds the audio and subtitle pickers from the current player's tracks. It needs a live
     * mMediaPlayer and is called from startPlayback and again on TimeChanged if no audio tracks
     * were found yet.
     */
    void fillMenu()
    {
        Display display = ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);

        LinearLayout ll = (LinearLayout)findViewById(R.id.menu_layout);
        ViewGroup.LayoutParams lp = ll.getLayoutParams();
        // The menu takes a quarter of the display height, for example 270 px on a 1080 px tall
        // display.
        lp.height = pt.y/4;
        ll.setLayoutParams(lp);

        mAudioTracks = mMediaPlayer.getAudioTracks();
        mSubTracks = mMediaPlayer.getSpuTracks();

        if (mSubTracks != null)
        {
            // The subtitle list is wired only when the player reports subtitle tracks. Otherwise
            // it keeps whatever adapter it had.
            final ListView sub_list = (ListView) findViewById(R.id.subtitles_list);
            sub_list.setAdapter(new ItemAdapter(false));
            sub_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The list position is also the index into mSubTracks, and the track's own id
                    // is what the player is given. invalidateViews redraws the check icon on the
                    // new row.
                    selected_sub = position;
                    mMediaPlayer.setSpuTrack(mSubTracks[position].id);
                    sub_list.invalidateViews();
                }
            });
            sub_list.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Any key on the list cancels the pending auto-hide, so the panel stays up
                    // while the user moves through tracks.
                    skipHideThread();
                    return false;
                }
            });
        }

        final ListView audio_list = (ListView) findViewById(R.id.audio_list);
        if (mAudioTracks != null)
        {
            audio_list.setAdapter(new ItemAdapter(true));
            audio_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    selected_audio = position;
                    mMediaPlayer.setAudioTrack(mAudioTracks[position].id);
                    audio_list.invalidateViews();
                }
            });
            audio_list.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    skipHideThread();
                    return false;
                }
            });

            // Marks which audio row is selected when the menu is built. With two or more tracks
            // the second row is marked, and with one or none the first.
            selected_audio = mMediaPlayer.getAudioTracksCount() > 1?1:0;
            audio_list.setSelection(selected_audio);
        }
    }

    /**
     * Adapter for either picker. It reads the shared mAudioTracks or mSubTracks arrays directly,
     * so they must be replaced before the list is redrawn.
     */
    public class ItemAdapter extends BaseAdapter
    {
        boolean _audio_adapter = true;

        public ItemAdapter(boolean audio_adapter)
        {
            super();
            _audio_adapter = audio_adapter;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            try
            {
                // Reuses the recycled row when one is given, and inflates a new one otherwise.
                if (row == null)
                    row = LinearLayout.inflate(_context, R.layout.vlc_menu_row, null);
                MediaPlayer.TrackDescription track = (MediaPlayer.TrackDescription) getItem(position);
                if (track != null)
                {
                    String text = track.name;
                    TextView label = (TextView) row.findViewById(R.id.vlc_menu_row_text);
                    label.setText(text);

                    ImageView icon = (ImageView)row.findViewById(R.id.vlc_menu_row_icon);
                    // Only the row whose position equals the selected index shows the icon. Each
                    // other row hides it but keeps its space.
                    if (_audio_adapter)
                        icon.setVisibility(selected_audio != position?View.INVISIBLE:View.VISIBLE);
                    else
                        icon.setVisibility(selected_sub != position?View.INVISIBLE:View.VISIBLE);
                }
            }
            catch (Exception ex)
            {
            }
            return row;
        }

        public int getCount()
        {
            int res = 0;
            if (_audio_adapter)
                res = mAudioTracks!=null?mAudioTracks.length:0;
            else
                res = mSubTracks !=null?mSubTracks.length:0;
            return res;
        }

        public Object getItem(int position)
        {
            MediaPlayer.TrackDescription res = null;
            if (_audio_adapter)
                res = mAudioTracks!=null?mAudioTracks[position]:null;
            else
                res = mSubTracks !=null?mSubTracks[position]:null;
            return res;
        }

        public long getItemId(int position)
        {
            return position;
        }
    }

    /**
     * Builds libVLC and the player once. It does nothing while libvlc is set, so a second call
     * before releasePlayer keeps the existing player.
     */
    protected void createPlayer()
    {
        if (libvlc == null)
        {
            final ArrayList<String> args = new ArrayList<String>();
            // libVLC command-line options: -vv raises log verbosity, and the deinterlace options
            // follow from settings.
            args.add("-vv");

            // Mode 1, the default, adds the linear deinterlace filter. Mode 0 passes 0 to
            // --deinterlace, and any other value adds no deinterlace options.
            int deinterlace = settings_.getValue("deinterlacing_mode", 1);
            if (deinterlace == 1)
            {
                args.add("--video-filter");
                args.add("deinterlace");
                args.add("--deinterlace-mode");
                args.add("linear");

                args.add("--deinterlace");
                args.add("-1");
            }
            else if (deinterlace == 0)
            {
                args.add("--deinterlace");
                args.add("0");
            }

            // The video and subtitle surfaces must be attached before media is played, which is
            // why this runs in onResume before restartPlayer.
            libvlc = new LibVLC(this, args);
            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setAudioOutput("android_audiotrack");

            // Passthrough sends audio to the "hdmi" device, and otherwise to "stereo". The setting
            // is read from settings_ here, while the audio delay in startPlayback reads the
            // default shared preferences.
            boolean audio_passthrough = settings_.getValue("audio_passthrough", false);
            if (audio_passthrough)
                mMediaPlayer.setAudioOutputDevice("hdmi");
            else
                mMediaPlayer.setAudioOutputDevice("stereo");

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mSurfaceView);
            // A subtitle surface marked GONE in the layout is not given to the player.
            if (mSurfaceSubtitles.getVisibility()!=View.GONE)
                vout.setSubtitlesView(mSurfaceSubtitles);
            vout.attachViews();
        }
    }

    /**
     * Replaces whatever the player holds with a new Media for channel_url and starts it. Any
     * exception, such as a non-numeric audio delay preference, ends in the error toast and leaves
     * the player without media.
     */
    private void startPlayback(String channel_url)
    {
        if (mMediaPlayer != null)
        {
            // The old listener and layout hook are removed first, so events from the stream being
            // stopped cannot reach the new handlers.
            mMediaPlayer.setEventListener(null);
            if (mOnLayoutChangeListener != null)
            {
                mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
            }

            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.setMedia(null);
        }

        try
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference is parsed as an integer and multiplied by 1000, so a value of "200"
            // gives 200000. It is applied only when passthrough is on and the delay is not 0.
            long audio_delay = Integer.parseInt(sp.getString("audio_delay", "0")) * 1000;
            boolean passtrough = sp.getBoolean("audio_passthrough", false);

            Uri uri = Uri.parse(channel_url);
            mMedia = new Media(libvlc, uri);

            // Enables hardware decoding and asks for 2000 ms of network buffering for this media
            // only.
            mMedia.setHWDecoderEnabled(true, true);
            mMedia.addOption(":network-caching=2000");
            mMedia.parse();

            // Tracks are read before the new media is set, so the arrays may be empty or null at
            // this point. The TimeChanged handler fills the menu again once audio tracks can be
            // read.
            mAudioTracks = mMediaPlayer.getAudioTracks();
            mSubTracks = mMediaPlayer.getSpuTracks();
            fillMenu();

            // setMedia gives the player its own hold on the media, so the local one is released
            // right after.
            mMediaPlayer.setMedia(mMedia);
            mMedia.release();

            // One Runnable instance is shared by the Playing event and the layout hook, so
            // removeCallbacks followed by post leaves at most one pending surface update.
            final Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    updateVideoSurfaces();
                }
            };

            mMediaPlayer.setEventListener(new MediaPlayer.EventListener()
            {
                @Override
                public void onEvent(MediaPlayer.Event event)
                {
                    switch (event.type)
                    {
                        // When the stream ends, the player is released and the activity closes.
                        case MediaPlayer.Event.EndReached:
                            releasePlayer();
                            finish();
                            break;
                        // The first TimeChanged proves data is flowing. It starts the 3-second
                        // panel hide and, through _started, tells the watchdog not to act.
                        case MediaPlayer.Event.TimeChanged:
                            synchronized (VLCPlayLiveActivity.this)
                            {
                                if (!_started)
                                    startHideThread();
                                _started = true;
                            }
                            // If no audio tracks were known at start, the media is parsed again
                            // and the menus are rebuilt once the player is running.
                            if (mAudioTracks == null)
                            {
                                if (mMedia != null)
                                    mMedia.parse();
                                if (mMediaPlayer != null)
                                {
                                    mAudioTracks = mMediaPlayer.getAudioTracks();
                                    mSubTracks = mMediaPlayer.getSpuTracks();
                                    fillMenu();
                                }
                            }
                            break;
                        case MediaPlayer.Event.Playing:
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                            break;
                        // Each Opening shows the panel for the channel and starts a watchdog. If
                        // no TimeChanged arrives within 30 seconds, or the watchdog's sleep is
                        // interrupted, terminate is called.
                        case MediaPlayer.Event.Opening:
                            showLivePanel();
                            updateLivePanel();
                            synchronized (VLCPlayLiveActivity.this)
                            {
                                _started= false;
                            }

                            // terminate if playback has not started within 30 seconds
                            final Thread thread = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        Thread.sleep(30000);
                                        boolean no_data = false;
                                        synchronized (VLCPlayLiveActivity.this)
                                        {
                                            no_data = !_started;
                                        }
                                        if (no_data)
                                            terminate();
                                    }
                                    catch (Exception ex)
                                    {
                                        terminate();
                                    }
                                }
                            });
                            thread.start();
                            break;

                    }
                }
            });

            // Playback starts before the layout hook is attached, so the first surface sizing
            // comes from the Playing event.
            mMediaPlayer.play();

            // The listener is made new per playback because it captures this playback's Runnable.
            // startPlayback and releasePlayer both remove and clear it.
            if (mOnLayoutChangeListener == null)
            {
                mOnLayoutChangeListener = new View.OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        // Layout passes that leave the frame bounds unchanged are ignored, so
                        // surface updates are not posted over and over.
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
                        {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    }
                };
            }
            mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);

            if (passtrough && audio_delay != 0)
                mMediaPlayer.setAudioDelay(audio_delay);

            mMediaPlayer.setVolume(100);

        }
        catch (Exception e)
        {
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends playback and frees the player and libVLC, in that order. Returning early when libvlc is
     * null makes a second call, such as onDestroy after onPause, do nothing.
     */
    private void releasePlayer()
    {
        if (libvlc == null)
            return;
        mMediaPlayer.setEventListener(null);
        if (mOnLayoutChangeListener != null)
        {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }

        if (mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
        mMediaPlayer.setMedia(null);

        // A failure to detach the views is logged and does not stop the release that follows.
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        try
        {
            vout.detachViews();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "releasePlayer", ex);
        }

        mMediaPlayer.release();
        mMediaPlayer = null;

        libvlc.release();
        libvlc = null;
    }


    /**
     * Restarts the 3-second countdown that fades the panel out. Any earlier countdown is cancelled
     * first, so only the latest one hides the panel.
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
                    // An interrupt from skipHideThread ends this sleep with an exception, which is
                    // caught and skips the hide. hideLivePanel posts its work to the UI thread, so
                    // it can be called from here.
                    Thread.sleep(3000);
                    hideLivePanel();
                }
                catch (Exception ex)
                {
                }
            }
        });

        hide_panel_thread.start();

    }

    /**
     * The field is cleared before the interrupt, so a later startHideThread never interrupts a
     * thread that has already been cancelled.
     */
    void skipHideThread()
    {
        if (hide_panel_thread != null)
        {
            if (!hide_panel_thread.isInterrupted())
            {
                Thread thr = hide_panel_thread;
                hide_panel_thread = null;
                thr.interrupt();
            }
        }
    }

    /**
     * Shows the channel name and, if present in programs, the current program's title and text for
     * channel_for_panel. With an empty channel list nothing is updated.
     */
    void updateLivePanel()
    {
        int count = channels.size();
        if (count != 0)
        {
            // Clamps the index into 0..count-1. For example, 7 with 5 channels becomes 4.
            if (channel_for_panel < 0)
                channel_for_panel = 0;
            if (channel_for_panel >= count)
                channel_for_panel  = count - 1;
            Channel ch = channels.get(channel_for_panel);
            TextView tv = (TextView) findViewById(R.id.channel_text);
            tv.setText(ch.Name);

            // Programs are keyed by the channel's ID field, not by its DVBLinkID.
            if (programs.containsKey(ch.ID))
            {
                ShareTemplate sh = programs.get(ch.ID);
                tv = (TextView) findViewById(R.id.title_text);
                tv.setText(sh.Name);
                tv = (TextView) findViewById(R.id.time_text);
                tv.setText(sh.Text);
            }
            else
            {
                tv = (TextView) findViewById(R.id.title_text);
                tv.setText(language_manager_.GetString(LocaleStrings.IDS_NO_PROGINFO_AVAILABLE));
                tv = (TextView) findViewById(R.id.time_text);
                tv.setText("");
            }
        }
    }

    /**
     * Does nothing while the panel counts as visible. That includes the time during a fade-in,
     * because the flag turns true only when the animation ends.
     */
    void showLivePanel()
    {
        if (!is_panel_visible)
        {
            // Program info is reloaded from the guide on each show, so the panel shows what is
            // airing now rather than at launch.
            preparePrograms(parent_activity.extractCurrentPrograms());
            live_panel.setVisibility(View.VISIBLE);
            live_menu.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(_context, R.anim.fade_on);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation arg0)
                {
                }

                public void onAnimationRepeat(Animation arg0)
                {
                }
                public void onAnimationEnd(Animation arg0)
                {
                    is_panel_visible = true;
                }
            });

            live_menu.startAnimation(animation);
            live_panel.startAnimation(animation);
            fullScreen(false);
        }
    }

    /**
     * Turning full screen on hides the system bars with the sticky immersive flags and hides the
     * action bar. Turning it off only shows the action bar and leaves the system UI flags as they
     * are.
     */
    private void fullScreen(boolean on)
    {
        if (on)
        {
            int mUIFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            mUIFlag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            if (on)
                actionBar.hide();
            else
                actionBar.show();
        }
    }

    /**
     * Fades the panel and menu out on the UI thread and returns to immersive mode. It is called
     * both from the tap handler and from the hide thread.
     */
    void hideLivePanel()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Any channel the user browsed to without tapping is dropped. The panel index goes
                // back to the channel now playing, and the panel text is refreshed once the fade
                // ends.
                for (int idx=0; idx < channels.size();idx++)
                {
                    if (channels.get(idx).DVBLinkID.equals(play_dvblink_channel_id))
                    {
                        channel_for_panel = idx;
                        break;
                    }
                }

                Animation animation = AnimationUtils.loadAnimation(_context, R.anim.fade_off);
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation arg0)
                    {
                    }

                    public void onAnimationRepeat(Animation arg0)
                    {
                    }

                    public void onAnimationEnd(Animation arg0)
                    {
                        live_panel.setVisibility(View.INVISIBLE);
                        live_menu.setVisibility(View.INVISIBLE);
                        is_panel_visible = false;
                        updateLivePanel();
                    }
                });
                live_panel.startAnimation(animation);
                live_menu.startAnimation(animation);
                fullScreen(true);
            }
        });
    }

    /**
     * Second step of a channel change: asks the server for stream info on one channel. The reply
     * returns through DataProcessing in state_direct_url and is handled by processStartPlay.
     */
    protected void requestPlayChannel(String dvblink_chid)
    {
        if (data_provider_ != null && state_ == state_ready)
        {
            DVBLinkChannelIdList idlist = new DVBLinkChannelIdList();
            idlist.add(dvblink_chid);
            StreamInfoRequest request = new StreamInfoRequest(serverSettings.serverAddress,settings_.getClientID(),idlist);
            state_ = state_direct_url;
            data_provider_.GetStreamInfo(request);
        }
    }

    /**
     * Takes the first stream URL from the reply and, when the server can transcode, adds
     * transcoding parameters before restarting playback. The state always returns to ready, even
     * for an empty list, a reply of the wrong type or an exception.
     */
    protected void processStartPlay(Object response)
    {
        try
        {
            if (response != null && response instanceof StreamInfoList)
            {
                StreamInfoList stream_info = (StreamInfoList) response;
                if (stream_info.size() > 0)
                {
                    // The new stream has no known handle, so the next stop request goes by
                    // client_id.
                    play_channel_handle_ = -1;
                    played_url = stream_info.get(0).Url;

                    if (serverSettings.transcodingSupported)
                    {
                        Point pt = new Point();
                        getWindowManager().getDefaultDisplay().getSize(pt);
                        // Size is the display size times the server's video scaling factor. A
                        // 1920x1080 display with a factor of 0.5 gives width=960 and height=540 in
                        // the URL.
                        int height = (int)((double)pt.y*Settings.GetVideoScalingDouble(serverSettings.videoScaling));
                        int width = (int)((double)pt.x*Settings.GetVideoScalingDouble(serverSettings.videoScaling));

                        played_url = played_url + "&transcoder=mp4&client_id=" + settings_.getClientID() + "&width="
                                + width + "&height=" + height + "&bitrate=" + serverSettings.bitrate;
                        if (!serverSettings.audioTrack.isEmpty())
                            played_url = played_url + "&lng=" + serverSettings.audioTrack;
                    }

                    restartPlayer();
                }
            }
        }
        catch (Exception ex)
        {
        }
        state_ = state_ready;
        activateProgressBar(false);
    }

    /**
     * First step of a channel change. It shows the progress bar and stops the stream by handle
     * when one is known, and otherwise by client_id.
     */
    protected void requestStopPlay()
    {
        if (data_provider_ != null && state_ == state_ready)
        {
            state_ = state_stop_play;
            activateProgressBar(true);
            if (play_channel_handle_ == -1)
            {
                StopStream ss = new StopStream(client_id);
                data_provider_.StopChannel(ss);
            }
            else
            {
                StopStream ss = new StopStream(play_channel_handle_);
                data_provider_.StopChannel(ss);
            }
        }
    }

    /**
     * Whatever the stop reply, even null, this goes on to request the channel now on the panel. A
     * non-null reply clears the stored handle.
     */
    protected void processStopPlay(Object response)
    {
        if (response != null)
        {
            try
            {
                play_channel_handle_ = -1;
            }
            catch (Exception ex)
            {
            }
        }
        state_ = state_ready;
        activateProgressBar(false);
        requestPlayChannel(channels.get(channel_for_panel).DVBLinkID);
    }

    /**
     * Plays played_url from scratch, replacing any media the player holds.
     */
    void restartPlayer()
    {
        startPlayback(played_url);
    }

    public void terminate()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    /**
     * With no aspect ratio set and a scale of 0, libVLC fits the video to the window size it was
     * given.
     */
    private void changeMediaPlayerLayout()
    {
        /* Change the video placement using the MediaPlayer API */
        mMediaPlayer.setAspectRatio(null);
        mMediaPlayer.setScale(0);
    }

    private void updateVideoSurfaces()
    {
        // Sizes the video surfaces from the decor view size. The window size is passed to libVLC
        // and the surface and frame sizes are set from the reported video geometry.
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // sanity check
        if (sw * sh == 0)
        {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        // Nothing is done after the player has been released, since the posted Runnable can still
        // run then.
        if (mMediaPlayer == null || mMediaPlayer.getVLCVout() == null)
            return;

        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        // While the video size is unknown, both views fill the parent and libVLC does the fitting.
        if (mVideoWidth * mVideoHeight == 0) {
            /* Video size unknown: let the MediaPlayer API handle the placement of the video */
            lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mSurfaceView.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout();
            return;
        }

        // Reached when the previous pass used the fill-parent branch. libVLC's own aspect ratio
        // and scale are reset so that the view sizes set below decide the placement.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT)
        {
            /* We handle the placement of the video using Android View LayoutParams */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double dw = sw, dh = sh;

        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // If the decor view's shape disagrees with the reported orientation, the width and height
        // are swapped before fitting.
        if (sw > sh && isPortrait || sw < sh && !isPortrait)
        {
            dw = sh;
            dh = sw;
        }

        // compute the aspect ratio
        double ar, vw;
        // Equal numerator and denominator, including 0/0, mean square pixels. For a 720x576
        // visible area that gives ar 1.25, while a 64/45 sample ratio would make vw 1024 and ar
        // about 1.78.
        if (mVideoSarDen == mVideoSarNum)
        {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double)mVideoVisibleWidth / (double)mVideoVisibleHeight;
        }
        else
        {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double)mVideoSarNum / mVideoSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // Fits the video inside the display while keeping its ratio. On 1920x1080 with ar 1.25,
        // dar is about 1.78, so the width shrinks to 1080*1.25 = 1350 and the height stays 1080.
        if (dar < ar)
            dh = dw / ar;
        else
            dw = dh * ar;

        // set display size
        lp.width  = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        // The surface is scaled up by full size over visible size, so any invisible border falls
        // outside the frame. With equal sizes, the surface becomes 1350x1080 in the example.
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        mSurfaceView.setLayoutParams(lp);
        if (mSurfaceSubtitles != null)
            mSurfaceSubtitles.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = mVideoSurfaceFrame.getLayoutParams();
        // The frame gets the fitted size rounded down and crops the surface to it, 1350x1080 in
        // the example.
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mVideoSurfaceFrame.setLayoutParams(lp);

        mSurfaceView.invalidate();
        if (mSurfaceSubtitles != null)
            mSurfaceSubtitles.invalidate();
    }

    /**
     * Stores the geometry libVLC reports for the video and recomputes the surface sizes at once.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen)
    {
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }
}
