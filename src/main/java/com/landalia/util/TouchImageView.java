/*
 * Shows a drawable that can be pinch-zoomed and dragged with one finger, through a matrix built
 * only in fitImage. Zoom 1 fits the whole image in the view. Pinches go through
 * ScaleGestureDetector into zoomBy, and drags move transX and transY in onTouchEvent. After each
 * change, fitImage clamps the offsets and applies scale plus translation. Zoom and offsets are
 * saved in the instance-state Bundle. If they are restored before the view has a size, fitImage
 * waits for onSizeChanged.
 */
package com.landalia.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// 可缩放, 可拖动的ImageView. zoom为1时整张图片适配显示区域
public class TouchImageView extends ImageView {
	float minZoom = 1.0f;
	float maxZoom = 3.0f;
	/**
	 * Multiplier on the fit scale, not an absolute scale; kept within minZoom..maxZoom by zoomBy.
	 */
	float zoom = 1.0f;
	float transX; // 图片左上角在View中的位置
	float transY;
	
	Matrix matrix = new Matrix();
	/**
	 * Last pointer position, updated on every event so the next move adds only the new delta.
	 */
	PointF last = new PointF();
	ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setMinZoom(float min) {
		minZoom = min;
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	void zoomBy(float factor, float focusX, float focusY) {
		// The factor is recomputed from the clamped zoom so the pan stays consistent. For example,
		// at zoom 2 with a factor of 5 and a maximum of 3, newZoom is 3 and the factor becomes
		// 1.5.
		float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * factor));
		factor = newZoom / zoom;
		zoom = newZoom;
		// Keeps the image point under the focus fixed. With transX 0, focusX 100 and factor 2,
		// transX becomes 100 - 100*2 = -100.
		transX = focusX - (focusX - transX) * factor;
		transY = focusY - (focusY - transY) * factor;
		fitImage();
	}

	// 图片比View小时居中, 否则不允许拖出边界
	static float keepInside(float trans, float viewSize, float imageSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2;
		}
		// With view 800 and image 1600, trans 100 becomes 0 and trans -1000 becomes -800, so no
		// gap opens at either edge.
		return Math.max(viewSize - imageSize, Math.min(0, trans));
	}

	void fitImage() {
		Drawable d = getDrawable();
		// Without a drawable or a laid-out size, the fit scale cannot be computed, so the stored
		// values wait for setImageDrawable or onSizeChanged.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The smaller of the two view/image ratios makes the whole image fit at zoom 1.
		float scale = zoom * Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		transX = keepInside(transX, getWidth(), d.getIntrinsicWidth() * scale);
		transY = keepInside(transY, getHeight(), d.getIntrinsicHeight() * scale);
		matrix.setScale(scale, scale);
		matrix.postTranslate(transX, transY);
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// Single-finger moves pan only while no pinch is running, so a pinch does not also drag
		// the image.
		if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
			transX += event.getX() - last.x;
			transY += event.getY() - last.y;
			fitImage();
		}
		// 抬起第一个手指时, 以剩下的手指为准
		int index = (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
		last.set(event.getX(index), event.getY(index));
		return true;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The parent state is nested under its own key, and onRestoreInstanceState unwraps it
		// before calling super.
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putFloat("zoom", zoom);
		bundle.putFloat("transX", transX);
		bundle.putFloat("transY", transY);
		return bundle;
	}

	// 视图还没有尺寸时, 在onSizeChanged里应用
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// A missing "zoom" falls back to 1, the fitted view.
			zoom = bundle.getFloat("zoom", 1.0f);
			transX = bundle.getFloat("transX");
			transY = bundle.getFloat("transY");
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
		fitImage();
	}
}
