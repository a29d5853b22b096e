/*
 * Plays an HLS stream full screen from the channel_url and duration extras, under a fading control
 * panel that holds a seek bar, elapsed and total time, and a play/pause button. onCreate wires the
 * views and listeners, then builds a DemoPlayer through preparePlayer. From then on the player's
 * state callbacks drive the screen. Each ready state allows the panel to hide and starts the
 * TimeListener loop, which moves the time text and seek bar once a second. A background thread
 * hides the panel three seconds after it is shown, and the end of playback or an error closes the
 * activity.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravara.dvblink_common.ChannelsList;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.HlsRendererBuilder;
import com.google.android.exoplayer.util.PlayerControl;

public class PlayActivity extends BasePopupActivity implements SurfaceHolder.Callback, DemoPlayer.Listener {

    ImageView pause_button;
    TextView total_time;
    TextView played_time;
    /**
     * Recreated on every preparePlayer call and started from onStateChanged, so it must exist
     * before the first ready callback.
     */
    TimeListener timeListener;
    SeekBar progressBar;
    ChannelsList channels = null;
    /**
     * The pending auto-hide thread, or null once it has been cancelled.
     */
    Thread hide_panel_thread;
    /**
     * Length in seconds from the intent; the seek bar works in milliseconds, so its max is
     * duration*1000.
     */
    int duration = 0;
    double unit = 1;

    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;

    /**
     * Set true when the fade-in starts but false only when the fade-out ends, so a touch during a
     * fade-out calls hideControlsPanel again.
     */
    boolean is_panel_visible = false;

    DemoPlayer exoPlayer = null;
    PlayerControl playerControl;
    boolean playerNeedsPrepare = true;
    String played_url;
    /**
     * Stays false until the player first reports STATE_READY; until then hideControlsPanel returns
     * at once, so the panel stays up while the stream loads.
     */
    Boolean _started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        releasePlayer();

        // RESULT_CANCELED with the launching intent is set first, so every later finish() path,
        // whether on end, error or back, returns it.
        this.setResult(RESULT_CANCELED, this.getIntent());

        played_url = getIntent().getStringExtra("channel_url");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.play_transcoded_activity);

        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        //prevent screen lock
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View v = findViewById(R.id.root);
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back, Escape and Menu return false so the activity's default key handling still
                // runs; any other key shows the panel, focuses the seek bar and is consumed.
                if ( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }

                showControlsPanel();
                progressBar.requestFocus();
                return true;
            }
        });


        played_time = (TextView)findViewById(R.id.played_time);
        total_time = (TextView)findViewById(R.id.total_time);

        duration = getIntent().getIntExtra("duration",0);
        // getTime takes seconds, so without a duration extra this shows 0:00.
        total_time.setText(getTime(duration));

        if (duration != 0) unit = (1000.0/(double)(duration));

        pause_button = (ImageView)findViewById(R.id.pause_button);
        pause_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the current player state: pausing cancels the auto-hide so the panel
                // stays while paused, and resuming hides it.
                if (playerControl.isPlaying()) {
                    skipHideThread();
                    pause_button.setImageResource(R.drawable.button_play);
                    pause();
                }
                else {
                    pause_button.setImageResource(R.drawable.button_pause);
                    play();
                    hideControlsPanel();
                }
            }
        });

        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);

        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (is_panel_visible){
                    hideControlsPanel();
                }
                else {
                    showControlsPanel();
                }

                // Returning false leaves the touch unconsumed.
                return false;
            }
        });

        progressBar = (SeekBar) findViewById(R.id.progress_seekbar);
        // A duration of 3600 gives a max of 3,600,000, which matches the millisecond positions
        // used by TimeListener and seekTo.
        progressBar.setMax(duration*1000);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls from TimeListener fire this callback
                // too and must not send the player back.
                if (fromUser){
                    playerControl.seekTo(progress);
                    played_time.setText(getTime(progress/1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses playback and cancels the auto-hide; letting go resumes and
                // restarts the three-second timer.
                skipHideThread();

                pause();
                pause_button.setImageResource(R.drawable.button_play);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                play();
                pause_button.setImageResource(R.drawable.button_pause);
                startHideThread();
            }
        });

        //Show the controls again when the navigation bar comes back
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The bit reads zero once the system has dropped the hide request made by
                // hideControlsPanel.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0){
                    showControlsPanel();
                }
            }
        });

        preparePlayer(true);
    }

    /**
     * Pauses through the player control and also clears playWhenReady, while play only sets
     * playWhenReady.
     */
    void pause(){
        playerControl.pause();
        exoPlayer.setPlayWhenReady(false);
    }

    void play(){
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Creates and prepares the player only when none exists. The control and the time listener are
     * fetched again on every call.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (exoPlayer == null) {
            exoPlayer = new DemoPlayer(getRendererBuilder());
            exoPlayer.addListener(this);
            exoPlayer.seekTo(0);
            playerNeedsPrepare = true;
        }
        if (playerNeedsPrepare) {
            exoPlayer.prepare();
            playerNeedsPrepare = false;
        }
        playerControl = exoPlayer.getPlayerControl();
        timeListener = new TimeListener();

        // Set here as well as in surfaceCreated, because the surface may already exist or may
        // arrive later.
        exoPlayer.setSurface(surfaceView.getHolder().getSurface());
        exoPlayer.setPlayWhenReady(playWhenReady);

        showControlsPanel();
    }

    private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = "DVBLink Theatre";
        return new HlsRendererBuilder(this, userAgent, played_url);
    }

    @Override
    public void onBackPressed() {
        // Errors from release are swallowed so that Back always leaves the activity.
        try {
            releasePlayer();
        }
        catch (Exception err){

        }

        super.onBackPressed();
    }

    /**
     * Nulling the field makes a second call a no-op and makes the surface callbacks skip the
     * player.
     */
    void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Formats seconds as m:ss under an hour, else h:mm:ss; 125 gives "2:05" and 3725 gives 1 hour,
     * 125 left, 2 minutes, 5 seconds, so "1:02:05".
     */
    String getTime(long time_sec){
        long hours = time_sec/3600;
        String out;

        if (hours == 0){
            long minutes = (time_sec /60);
            long seconds = time_sec - minutes * 60;
            seconds = seconds % 60;
            out = String.format("%d:%02d", minutes, seconds);
        }
        else{
            time_sec = time_sec - hours*3600;
            long minutes = (time_sec /60);
            long seconds = ((time_sec ) % 3600) % 60;
            out = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }

        return out;
    }


    /**
     * Clears the field before interrupting. The interrupt makes the sleeping thread's sleep throw,
     * so it never reaches hideControlsPanel.
     */
    void skipHideThread(){
        if (hide_panel_thread!=null && hide_panel_thread.isInterrupted() == false){
            Thread tmp = hide_panel_thread;
            hide_panel_thread = null;
            tmp.interrupt();
        }
    }

    /**
     * Cancels any pending timer first, so only the latest call schedules a hide. The sleep runs
     * off the UI thread, which is why hideControlsPanel posts its view work.
     */
    void startHideThread(){
        skipHideThread();
        hide_panel_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    hideControlsPanel();
                }
                catch (Exception err2){ }
            }
        });

        hide_panel_thread.start();
    }


    /**
     * Guarded by is_panel_visible so repeated calls don't restart the fade-in. Each real show
     * syncs the button icon to the player state and restarts the three-second hide timer.
     */
    void showControlsPanel(){
        if (!is_panel_visible){
            is_panel_visible = true;

            Animation fade_in = AnimationUtils.loadAnimation(_context, R.anim.fade_on);

            View v = findViewById(R.id.progress_layout);
            v.setVisibility(View.VISIBLE);
            v.startAnimation(fade_in);

            progressBar.requestFocus();

            pause_button.setImageResource(playerControl.isPlaying()?R.drawable.button_pause:R.drawable.button_play);

            startHideThread();
        }
    }

    void hideControlsPanel() {

        // Called from the hide thread as well as the UI thread, so all view work below runs inside
        // runOnUiThread.
        if (!_started) return;
        final View v = findViewById(R.id.progress_layout);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.clearFocus();
                Animation fade_out = AnimationUtils.loadAnimation(_context, R.anim.fade_off);
                fade_out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v.setVisibility(View.INVISIBLE);
                        is_panel_visible = false;

                        // Ending a fade-out also resumes a paused player through the control.
                        if (playerControl.isPlaying() == false){
                            playerControl.start();
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                v.startAnimation(fade_out);

                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
            }
        });
    }


    public void terminate(){
        // The toast is posted to the UI thread, while finish is called at once on the calling
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, language_manager_.GetString(LocaleStrings.IDS_STATUS_CANCELED), Toast.LENGTH_SHORT).show();
            }
        });

        finish();
    }


    /**
     * Refreshes the elapsed time and seek bar every second by reposting itself on played_time.
     */
    public final class TimeListener implements Runnable {

        private static final int REFRESH_INTERVAL_MS = 1000;

        /**
         * Removing pending callbacks first keeps a single loop even though start runs on every
         * ready state.
         */
        public void start() {
            stop();
            run();
        }

        public void stop() {
            played_time.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Keeps rescheduling while paused and only skips the update; the loop ends only
            // through stop.
            if (played_time!=null) {
                if (exoPlayer !=null && playerControl.isPlaying()) {

                    int seconds =  (int)(exoPlayer.getCurrentPosition() /1000);

                    played_time.setText(getTime(seconds));
                    progressBar.setProgress((int)exoPlayer.getCurrentPosition());
                }

                played_time.postDelayed(this, REFRESH_INTERVAL_MS);
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (exoPlayer != null) {
            exoPlayer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (exoPlayer != null) {
            exoPlayer.blockingClearSurface();
        }
    }

    /**
     * A finished stream shows the panel and closes with the RESULT_CANCELED set in onCreate.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControlsPanel();
            finish();
        }
        if (playbackState == ExoPlayer.STATE_READY){
            _started=true;
            timeListener.start();
            progressBar.requestFocus();
            startHideThread();
            // Every ready state clears playWhenReady. The auto-hide scheduled just above then
            // resumes playback through playerControl.start when its fade-out ends.
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onError(Exception e) {
        // Any player error releases the player and closes with RESULT_CANCELED.
        releasePlayer();
        finish();
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
        // 1920x1080 with square pixels gives 1.78; a height of 0 falls back to 1 so nothing
        // divides by zero.
        videoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthAspectRatio) / height);
    }
}
