// Stand-in for the ExoPlayer demo's DemoPlayer. It decodes and renders nothing: prepare() opens
// the builder's URL and reads it while playing (see standin.video.StreamReader). Listeners hear,
// on the main looper, each change of playback state (preparing, buffering, ready, ended), a fixed
// 16:9 video size once ready, and any error reading the URL.
package com.google.android.exoplayer.demo.player;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.concurrent.CopyOnWriteArrayList;

import standin.video.StreamReader;

public class DemoPlayer
{
	public interface RendererBuilder
	{
		String getUrl();
	}

	public interface Listener
	{
		void onStateChanged(boolean playWhenReady, int playbackState);
		void onError(Exception e);
		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}

	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final RendererBuilder renderer_builder;
	private final PlayerControl player_control = new PlayerControl(this);
	private StreamReader reader;
	private boolean play_when_ready = false;
	private long start_position = 0;

	public DemoPlayer(RendererBuilder rendererBuilder)
	{
		renderer_builder = rendererBuilder;
	}

	public void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	public PlayerControl getPlayerControl()
	{
		return player_control;
	}

	public void prepare()
	{
		reader = new StreamReader(renderer_builder.getUrl(), start_position, this::onReaderEvent);
		reader.setPaused(!play_when_ready);
	}

	/**
	 * The surface is ignored here, whereas the ExoPlayer demo's DemoPlayer passes it to its video
	 * renderer; blockingClearSurface likewise clears nothing.
	 */
	public void setSurface(Surface surface)
	{
	}

	public void blockingClearSurface()
	{
	}

	public boolean getPlayWhenReady()
	{
		return play_when_ready;
	}

	public void setPlayWhenReady(boolean playWhenReady)
	{
		play_when_ready = playWhenReady;
		if (reader != null)
			reader.setPaused(!playWhenReady);
	}

	public void seekTo(long positionMs)
	{
		if (reader != null)
			reader.seek(positionMs * StreamReader.BYTES_PER_SECOND / 1000);
		else
			start_position = positionMs;
	}

	public long getCurrentPosition()
	{
		return reader != null ? reader.getTime() : start_position;
	}

	public void release()
	{
		if (reader != null)
			reader.stop();
		listeners.clear();
	}

	private void onReaderEvent(int what)
	{
		switch (what)
		{
			case StreamReader.OPENING:
				setState(ExoPlayer.STATE_PREPARING);
				break;
			case StreamReader.OPENED:
				setState(ExoPlayer.STATE_BUFFERING);
				setState(ExoPlayer.STATE_READY);
				for (Listener l : listeners)
					l.onVideoSizeChanged(1920, 1080, 0, 1f);
				break;
			case StreamReader.END:
				setState(ExoPlayer.STATE_ENDED);
				break;
			case StreamReader.ERROR:
				for (Listener l : listeners)
					l.onError(reader.error);
				setState(ExoPlayer.STATE_IDLE);
				break;
		}
	}

	private void setState(int state)
	{
		for (Listener l : listeners)
			l.onStateChanged(play_when_ready, state);
	}
}
