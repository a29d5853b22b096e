// Stand-in helper shared by the stand-ins for libVLC and ExoPlayer: it opens a URL (http, https,
// file) on a background thread and, while "playing", reads it at the nominal rate of
// BYTES_PER_SECOND; an HLS playlist is followed to its first media segment, and a seek asks for the
// bytes from there on (an HTTP Range) where the server allows it. Nothing is decoded or rendered.
// Events reach the listener on the main looper, and none arrive after stop().
package standin.video;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class StreamReader
{
	public static final int BYTES_PER_SECOND = 256 * 1024;
	public static final int OPENING = 0, OPENED = 1, TICK = 2, END = 3, ERROR = 4;

	public interface Listener
	{
		void onReaderEvent(int what);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String url;
	private final Listener listener;
	private final long start;
	private volatile boolean stopped = false;
	private volatile boolean paused = false;
	private long seek_to = -1;
	private volatile long position = 0;
	private volatile long length = 0; // bytes, 0 while unknown
	public volatile Exception error;

	public StreamReader(String url, long start_time_ms, Listener listener)
	{
		this.url = url;
		this.listener = listener;
		start = start_time_ms * BYTES_PER_SECOND / 1000;
		Thread thread = new Thread(this::run, "stand-in stream reader");
		thread.setDaemon(true);
		thread.start();
	}

	/** Time played in ms, from the bytes read at the nominal rate. */
	public long getTime()
	{
		return position * 1000 / BYTES_PER_SECOND;
	}

	/** Share of the stream read, 0 while its length is unknown. */
	public float getPosition()
	{
		return length > 0 ? (float) position / length : 0f;
	}

	public long getLength()
	{
		return length;
	}

	public synchronized void seek(long bytes)
	{
		seek_to = bytes;
		position = bytes;
		notifyAll();
	}

	public synchronized void setPaused(boolean paused)
	{
		this.paused = paused;
		notifyAll();
	}

	public synchronized void stop()
	{
		stopped = true;
		notifyAll();
	}

	private void post(final int what)
	{
		handler.post(() -> { if (!stopped) listener.onReaderEvent(what); });
	}

	private InputStream open(long offset) throws Exception
	{
		URLConnection connection = connect(new URL(url), offset);
		InputStream in = connection.getInputStream();
		String range = connection.getHeaderField("Content-Range"); // "bytes FROM-TO/LENGTH"
		if (range != null)
		{
			length = Long.parseLong(range.substring(range.indexOf('/') + 1));
			position = offset;
			return in;
		}
		length = Math.max(0, connection.getContentLengthLong());
		long skipped = 0, n;
		while (skipped < offset && (n = in.skip(offset - skipped)) > 0)
			skipped += n;
		position = skipped;
		return in;
	}

	/** Asks for the bytes from offset on; an HLS playlist leads to its first media segment. */
	private static URLConnection connect(URL u, long offset) throws Exception
	{
		URLConnection connection = u.openConnection();
		if (offset > 0)
			connection.setRequestProperty("Range", "bytes=" + offset + "-");
		String type = connection.getContentType();
		if (type == null || !type.contains("mpegurl"))
			return connection;
		String segment = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
		{
			for (String line; segment == null && (line = r.readLine()) != null; )
				if (!line.trim().isEmpty() && !line.startsWith("#"))
					segment = line.trim();
		}
		if (segment == null)
			throw new java.io.IOException("no media segment in " + u);
		return connect(new URL(u, segment), offset);
	}

	private void run()
	{
		InputStream in = null;
		try
		{
			post(OPENING);
			in = open(start);
			post(OPENED);
			byte[] buf = new byte[BYTES_PER_SECOND / 4];
			while (true)
			{
				long to;
				synchronized (this)
				{
					while (paused && !stopped)
						wait();
					to = seek_to;
					seek_to = -1;
				}
				if (stopped)
					break;
				if (to >= 0)
				{
					in.close();
					in = open(to);
				}
				int n = in.readNBytes(buf, 0, buf.length);
				position += n;
				Thread.sleep(n * 1000L / BYTES_PER_SECOND);
				if (n > 0 && !paused)
					post(TICK);
				if (n < buf.length)
				{
					post(END);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			error = ex;
			post(ERROR);
		}
		try
		{
			if (in != null)
				in.close();
		}
		catch (Exception ex)
		{
		}
	}
}
