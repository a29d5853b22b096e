// Stand-in for ExoPlayer's AspectRatioFrameLayout: a FrameLayout that shrinks one side of its
// measured size to keep the aspect ratio it is given (0 = no ratio).
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout
{
	private float aspect_ratio = 0;

	public AspectRatioFrameLayout(Context context)
	{
		super(context);
	}

	public AspectRatioFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAspectRatio(float widthHeightRatio)
	{
		if (aspect_ratio != widthHeightRatio)
		{
			aspect_ratio = widthHeightRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth(), height = getMeasuredHeight();
		if (aspect_ratio <= 0 || width == 0 || height == 0)
			return;
		if ((float) width / height > aspect_ratio)
			width = (int) (height * aspect_ratio);
		else
			height = (int) (width / aspect_ratio);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
