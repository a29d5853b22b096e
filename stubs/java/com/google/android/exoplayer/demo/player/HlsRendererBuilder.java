// Stand-in for the ExoPlayer demo's HlsRendererBuilder: it only tells the stand-in DemoPlayer
// which URL to read; no playlist is parsed and nothing is decoded.
package com.google.android.exoplayer.demo.player;

import android.content.Context;

public class HlsRendererBuilder implements DemoPlayer.RendererBuilder
{
	private final String url;

	public HlsRendererBuilder(Context context, String userAgent, String url)
	{
		this.url = url;
	}

	@Override
	public String getUrl()
	{
		return url;
	}
}
