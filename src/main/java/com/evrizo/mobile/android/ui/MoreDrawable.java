/*
 * Draws a round "more" button from two bitmap resources, a circle background and an icon on top of
 * it, each stretched to the drawable's bounds. Both bitmaps are decoded once in the constructor.
 * The setBounds overrides keep a private copy of the bounds, which draw reads.
 */
package com.evrizo.mobile.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evrizo.mobile.android.R;

public class MoreDrawable extends Drawable{
	private Bitmap bottom, top;
	/**
	 * draw reads this field, so one of the setBounds overloads must run before the first draw.
	 */
	private Rect bounds;
	
	public MoreDrawable(Context context) {
	     bottom = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_circle_normal);
	     top = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_btn_round_more);
	}

	@Override
	public void draw(Canvas canvas) {
		// Width and height are scaled separately, so the aspect ratio is not kept. Example: a
		// 48x48 bitmap in 96x72 bounds scales by 2.0 and 1.5. New scaled bitmaps are created on
		// every draw.
		float wRatio = (float)bounds.width() / (float)bottom.getWidth();
		float hRatio = (float)bounds.height() / (float)bottom.getHeight();
   	    Matrix matrix = new Matrix();
   	    matrix.postScale(wRatio, hRatio);
   	    Bitmap bt = Bitmap.createBitmap(bottom, 0, 0, bottom.getWidth(), bottom.getHeight(), matrix, true); 
   	    
   	    wRatio = (float)bounds.width() / (float)top.getWidth();
		hRatio = (float)bounds.height() / (float)top.getHeight();
		matrix = new Matrix();
   	    matrix.postScale(wRatio, hRatio);
   	    Bitmap tp = Bitmap.createBitmap(top, 0, 0, top.getWidth(), top.getHeight(), matrix, true);
   	    
   	    // The background is painted before the icon, so the icon lies on top; both start at the
   	    // bounds' top-left.
   	    canvas.drawBitmap(bt, bounds.left, bounds.top, null);
   	    canvas.drawBitmap(tp, bounds.left, bounds.top, null);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	/**
	 * Alpha and color filters are accepted but ignored, and draw paints with a null Paint.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		bounds = new Rect(left, top, right, bottom);
	}
	
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		this.bounds = new Rect(bounds);
	}

}
