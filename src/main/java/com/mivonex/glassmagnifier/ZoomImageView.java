/*
 * Shows a bitmap that a two-finger pinch scales, keeping the zoom in the view's own X and Y scale.
 * Each gesture step multiplies that scale, set_scale floors it at 1, and a new bitmap resets it.
 */
package com.mivonex.glassmagnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the frozen frame; a two-finger pinch zooms it, never below its first size. Each new frame
 * starts unzoomed.
 */
public class ZoomImageView extends ImageView {
	ScaleGestureDetector m_scale_detector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_scale_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			public boolean onScale(ScaleGestureDetector detector) {
				// Steps compound: from scale 1, factors 1.5 then 2 give 3, while pinching inward
				// below 1 stops at 1.
				set_scale(getScaleX() * detector.getScaleFactor());
				return true;
			}
		});
	}

	void set_scale(float scale) {
		scale = Math.max(1.0f, scale);
		setScaleX(scale);
		setScaleY(scale);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		set_scale(1.0f);
		super.setImageBitmap(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_scale_detector.onTouchEvent(event);
		return true;
	}
}
