// Stand-in for libVLC's MediaPlayer. It decodes and renders nothing: while it "plays" it reads
// the media's URL (see standin.video.StreamReader) and raises Opening, Playing, TimeChanged,
// Paused, EndReached and EncounteredError on the main looper. Time comes from the bytes read;
// position is known when the stream's length is. Once the stream is open it reports libVLC's
// "Disable" entry plus one audio track, and no subtitles.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import standin.video.StreamReader;

public class MediaPlayer
{
	public static class Event
	{
		public static final int Opening = 0x102;
		public static final int Playing = 0x104;
		public static final int Paused = 0x105;
		public static final int EndReached = 0x109;
		public static final int EncounteredError = 0x10a;
		public static final int TimeChanged = 0x10b;

		public final int type;

		Event(int type)
		{
			this.type = type;
		}
	}

	public interface EventListener
	{
		void onEvent(Event event);
	}

	public static class TrackDescription
	{
		public final int id;
		public final String name;

		TrackDescription(int id, String name)
		{
			this.id = id;
			this.name = name;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final IVLCVout vout = new IVLCVout()
	{
		public void setVideoView(SurfaceView videoSurfaceView) {}
		public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {}
		public void attachViews() {}
		public void detachViews() {}
		public void setWindowSize(int width, int height) {}
	};
	private EventListener listener;
	private Media media;
	private StreamReader reader;
	private volatile boolean playing = false;
	private boolean opened = false;

	public MediaPlayer(LibVLC libVLC)
	{
	}

	public boolean setAudioOutput(String aout)
	{
		return true;
	}

	public boolean setAudioOutputDevice(String id)
	{
		return true;
	}

	public IVLCVout getVLCVout()
	{
		return vout;
	}

	public void setEventListener(EventListener listener)
	{
		this.listener = listener;
	}

	public void setMedia(Media media)
	{
		stop();
		this.media = media;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void play()
	{
		if (playing || media == null)
			return;
		playing = true;
		if (reader != null)
		{
			reader.setPaused(false);
			post(Event.Playing);
		}
		else
			reader = new StreamReader(media.uri.toString(), 0, this::onReaderEvent);
	}

	public void pause()
	{
		if (!playing || reader == null)
			return;
		playing = false;
		reader.setPaused(true);
		post(Event.Paused);
	}

	public void stop()
	{
		if (reader != null)
			reader.stop();
		reader = null;
		playing = false;
		opened = false;
	}

	public void release()
	{
		stop();
		media = null;
	}

	public long getTime()
	{
		return reader != null ? reader.getTime() : 0;
	}

	public float getPosition()
	{
		return reader != null ? reader.getPosition() : 0f;
	}

	public void setPosition(float pos)
	{
		if (reader != null && reader.getLength() > 0)
			reader.seek((long) (pos * reader.getLength()));
	}

	public TrackDescription[] getAudioTracks()
	{
		return opened ? new TrackDescription[] { new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1") } : null;
	}

	public int getAudioTracksCount()
	{
		return opened ? 2 : 0;
	}

	/**
	 * This only reports whether the stream is open and switches nothing, unlike libVLC, which
	 * selects the given audio track.
	 */
	public boolean setAudioTrack(int index)
	{
		return opened;
	}

	public TrackDescription[] getSpuTracks()
	{
		return null;
	}

	public boolean setSpuTrack(int index)
	{
		return false;
	}

	/**
	 * Reports success but shifts no audio, unlike libVLC, which applies the delay.
	 */
	public boolean setAudioDelay(long delay)
	{
		return true;
	}

	public int setVolume(int volume)
	{
		return 0;
	}

	/**
	 * Aspect ratio and scale are ignored here; libVLC applies them to the video it renders.
	 */
	public void setAspectRatio(String aspect)
	{
	}

	public void setScale(float scale)
	{
	}

	private void onReaderEvent(int what)
	{
		switch (what)
		{
			case StreamReader.OPENING:
				raise(Event.Opening);
				break;
			case StreamReader.OPENED:
				opened = true;
				if (media.listener != null)
					media.listener.onEvent(new Media.Event(Media.Event.MetaChanged));
				raise(Event.Playing);
				break;
			case StreamReader.TICK:
				raise(Event.TimeChanged);
				break;
			default:
				stop();
				raise(what == StreamReader.END ? Event.EndReached : Event.EncounteredError);
		}
	}

	/** Events raised from calls are delivered later, like libVLC's, and only for the same stream. */
	private void post(final int type)
	{
		final StreamReader r = reader;
		handler.post(() -> { if (r == reader) raise(type); });
	}

	private void raise(int type)
	{
		EventListener l = listener;
		if (l != null)
			l.onEvent(new Event(type));
	}
}
