/*
 * An image view that clips its drawing to the view bounds with rounded corners. Each constructor
 * switches the view to a software layer through reflection. If the lookup or call fails, the error
 * is logged and the view keeps its default layer.
 */
package com.dalromex.vcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Image view with rounded corners. <br>
 * It disables hardware accelerations, therefore is using up more resources.
 */
public class ImageViewRounded extends ImageView {

	public ImageViewRounded(Context context) {
		super(context);
		disableHardwareAccelerationForThisView();
	}

	public ImageViewRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
		disableHardwareAccelerationForThisView();
	}

	public ImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		disableHardwareAccelerationForThisView();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Path clipPath = new Path();
		    int w = this.getWidth();
		    int h = this.getHeight();
		    	// Both corner radii are 10 pixels and are not scaled for density.
		    	clipPath.addRoundRect(new RectF(0, 0, w, h), 10, 10, Path.Direction.CW);
		    canvas.clipPath(clipPath);

		    // The clip must be set before super.onDraw so the image is drawn inside it.
		    super.onDraw(canvas);
	}

	private void disableHardwareAccelerationForThisView() {
            try {
            	Field field = View.class.getDeclaredField("LAYER_TYPE_SOFTWARE"); // disable hardware acceleration for our view
                    // This reads a static field, so the object passed in is ignored.
                    final int layerType = field.getInt(View.class);
                    Method function = View.class.getDeclaredMethod("setLayerType", int.class, Paint.class);
                    // A null Paint makes the layer use default composition.
                    function.invoke(this, layerType, null);
            } catch (Exception e) {
            	Log.e("ImageViewRounded disabling HW accel failed: " + e);
            }
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
