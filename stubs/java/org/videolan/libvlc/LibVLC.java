// Stand-in for libVLC's LibVLC instance: it holds nothing and loads no native library.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC
{
	public LibVLC(Context context, ArrayList<String> options)
	{
	}

	public void release()
	{
	}
}
