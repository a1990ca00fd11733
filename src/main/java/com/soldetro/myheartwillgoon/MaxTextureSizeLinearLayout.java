package com.soldetro.myheartwillgoon;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 
 * @description LinearLayout overriding onDraw to store the maximum bitmap sizes
 * of a hardware accelerated canvas in static BitmapLimits.
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        // ViewGroups skip onDraw by default; clearing the flag lets onDraw run so the limits can
        // be read.
        setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        setWillNotDraw(false);
	}
	
    @Override
    public void onDraw(Canvas canvas) 
    {
    	super.onDraw( canvas );
        // getMaximumBitmapWidth and getMaximumBitmapHeight exist only from API level 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
        {
        	// check if canvas is hardware accelerated before accessing this method
        	if(canvas.isHardwareAccelerated())
        	{
            	// A software canvas leaves BitmapLimits at their earlier values.
            	BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            	BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        	}
        }
        // the limits are only read once, so skip further drawing
        setWillNotDraw(true);
    }


}
