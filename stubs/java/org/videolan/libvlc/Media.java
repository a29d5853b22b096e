// Stand-in for libVLC's Media: it only holds the URI, which the stand-in MediaPlayer opens and
// reads; nothing is parsed or decoded. MetaChanged is raised by the player once the stream is open.
package org.videolan.libvlc;

import android.net.Uri;

public class Media
{
	public static class Event
	{
		public static final int MetaChanged = 0;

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

	final Uri uri;
	EventListener listener;

	public Media(LibVLC libVLC, Uri uri)
	{
		this.uri = uri;
	}

	public void setEventListener(EventListener listener)
	{
		this.listener = listener;
	}

	public void setHWDecoderEnabled(boolean enabled, boolean force)
	{
	}

	public void addOption(String option)
	{
	}

	public boolean parse()
	{
		return true;
	}

	public void release()
	{
	}
}
