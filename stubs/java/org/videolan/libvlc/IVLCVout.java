// Stand-in for libVLC's video output: it takes the views and renders nothing into them.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout
{
	interface OnNewVideoLayoutListener
	{
		void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
	}

	void setVideoView(SurfaceView videoSurfaceView);

	void setSubtitlesView(SurfaceView subtitlesSurfaceView);

	void attachViews();

	void detachViews();

	void setWindowSize(int width, int height);
}
