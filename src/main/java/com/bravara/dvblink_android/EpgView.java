/*
 * Draws a vertical line at the current-time x position across the full height of the layout, on
 * top of its children. Each constructor takes the line's color and width from resources, and
 * set_now_coord moves the line.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EpgView extends LinearLayout {

	protected int now_x_coord = 100;
	
	Paint paint = new Paint();
	
	public EpgView(Context context) {
		super(context);
		paint.setColor(context.getResources().getColor(R.color.time_line));
		paint.setStrokeWidth(context.getResources().getDimension(R.dimen.time_line_width));
	}

    public EpgView(Context context, AttributeSet attrs) {
        super(context, attrs);
		paint.setColor(context.getResources().getColor(R.color.time_line));
		paint.setStrokeWidth(context.getResources().getDimension(R.dimen.time_line_width));
    }

    public EpgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		paint.setColor(context.getResources().getColor(R.color.time_line));
		paint.setStrokeWidth(context.getResources().getDimension(R.dimen.time_line_width));
    }

    public void set_now_coord(int new_x_coord) {
    	now_x_coord = new_x_coord;
    	// postInvalidate may be called from any thread, so a background task can move the line.
    	this.postInvalidate();
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A value of -1 hides the line. Drawing after super.draw puts the line over the child
        // views.
        if (now_x_coord != -1)
        	canvas.drawLine(now_x_coord, 0, now_x_coord, getHeight(), paint);
    }
}
