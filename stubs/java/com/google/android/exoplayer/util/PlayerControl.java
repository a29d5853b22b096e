// Stand-in for ExoPlayer's PlayerControl: playing means "play when ready", as in the library.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.demo.player.DemoPlayer;

public class PlayerControl
{
	private final DemoPlayer player;

	public PlayerControl(DemoPlayer player)
	{
		this.player = player;
	}

	public boolean isPlaying()
	{
		return player.getPlayWhenReady();
	}

	public void start()
	{
		player.setPlayWhenReady(true);
	}

	public void pause()
	{
		player.setPlayWhenReady(false);
	}

	public void seekTo(int timeMillis)
	{
		player.seekTo(timeMillis);
	}
}
