/*
 * Static helpers for views: sizing a drop-down to the text it must show, tinting a bitmap, reading
 * a themed color, and filling a spinner's label and icon. The width helpers measure each string
 * with the TextView's own Paint, so their results follow its font and text size.
 */
package com.bravara.dvblink_android;

import DVBLink.DVBLink.R;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Common {
    /**
     * Returns the width for a drop-down: the widest non-empty string plus the icon and a margin,
     * capped to fit the screen. For example, widest text 300 px, icon 48 px and a screen 720 px
     * wide give 300 + 48 + 200 = 548, under the cap of 656. With no icon the same text gives 300 +
     * 100 = 400. A null TextView or array returns 0.
     */
    public static int _calcDropDownWidth(TextView tv, String[] str, ImageView iv, Display display) {
        float wd = 0;
        if ((tv != null) && (str != null)) {
            Paint paint = tv.getPaint();
            float width = 0;
	        for (String s : str) {
	            if ((s == null) || (s.length() == 0)) continue;
	            // The extra "W" pads each measurement by one wide character.
	            width = paint.measureText(s + "W");
	            wd = Math.max(wd, width);
	        }
	        if (wd == 0) {
	            // 200 is the fallback when every string is null or empty.
	            wd = 200;                    
	        }
	        float margin = 200;
	        Point pt = new Point();
	        display.getSize(pt);
	        if (iv != null) {
	        	// The icon is measured against the full screen size so that getMeasuredWidth has a
	        	// value before layout.
	        	iv.measure(pt.x, pt.y);
	        	wd += iv.getMeasuredWidth() + margin;
	        }
	        else
	        	wd += margin/2;
	        
	        // Keeps 64 px of the screen width clear.
	        if (wd> pt.x - 64) {
	        	wd = pt.x - 64;
	        }
        }
		return (int) wd;
    }
	
    /**
     * Same measurement as above, without the icon, the margin or the screen cap.
     */
    public static int old_calcDropDownWidth(TextView tv, String[] str) {
        float wd = 0;
        if ((tv != null) && (str != null)) {
            Paint paint = tv.getPaint();
            float width = 0;
	        for (String s : str) {
	            if ((s == null) || (s.length() == 0)) continue;
	            width = paint.measureText(s + "W");
	            wd = Math.max(wd, width);
	        }
	        if (wd == 0) {
	            wd = 200;                    
	        }
        }
		return (int) wd;
    }
    
    /**
     * Returns the width of the widest string plus one "W". It returns 200 when no string is
     * non-empty, and 0 for null input.
     */
    public static int calcTextWidth(TextView tv, String[] str) {
        float wd = 0;
        if ((tv != null) && (str != null)) {
            Paint paint = tv.getPaint();
            float width = 0;
	        for (String s : str) {
	            if ((s == null) || (s.length() == 0)) continue;
	            width = paint.measureText(s + "W");
	            wd = Math.max(wd, width);
	        }
	        if (wd == 0) {
	            wd = 200;                    
	        }
        }
		return (int) wd;
    }
    
    public static void changeBitmapColor(Bitmap sourceBitmap, ImageView image, int color) {
		// A mutable copy of the whole bitmap, since a Canvas can draw only on a mutable one.
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap,0, 0,    
				sourceBitmap.getWidth(), sourceBitmap.getHeight()).copy(Bitmap.Config.ARGB_8888, true);  

		Paint p = new Paint();  
		// Multiplies each pixel's red, green and blue by the matching channels of color, then adds
		// 1.
		ColorFilter filter = new LightingColorFilter(color, 1);     
		p.setColorFilter(filter);   
		// The view is given the bitmap before the draw below, which changes that same bitmap's
		// pixels, so the view shows the tinted result.
		image.setImageBitmap(resultBitmap);
		Canvas canvas = new Canvas(resultBitmap);   

		// Draws the bitmap onto itself through the filter, tinting it in place.
		canvas.drawBitmap(resultBitmap, 0, 0, p);               
    }
    
    public static int getColorFromAttribute(Activity activity, int attr) {
    	int result = 0;
    	// An attr of 0 returns 0 without touching the theme.
    	if (attr != 0) {
    		TypedValue typedvalueattr = new TypedValue();
    		activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
    		// Only the resolved resource id is passed on to getColor, so the attribute must point
    		// at a color resource.
    		int colorId = typedvalueattr.resourceId;
    		result = activity.getResources().getColor(colorId);
    	}
    	return result;        	
    }    
    
	public static void customizeSpinner(LinearLayout layout, String label, int image_resource) {
		TextView tv = (TextView) layout.findViewById(R.id.spinner_label);
		// The label view may be absent from the layout, but the icon is set without a check, so
		// the layout must hold spinner_icon.
		if (tv != null) {
			tv.setText(label);
		}
		ImageView iv = (ImageView) layout.findViewById(R.id.spinner_icon);
		iv.setImageResource(image_resource);
	}
}
