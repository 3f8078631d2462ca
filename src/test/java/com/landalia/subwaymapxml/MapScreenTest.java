/*
 * Exercises the map screen's TouchImageView with synthetic touch events: a freshly opened map,
 * pinch limits, dragging, and per-map persistence of zoom and pan. touch builds multi-pointer
 * MotionEvents with increasing times. pinch and drag send full gestures through
 * dispatchTouchEvent. The result is read back from the view's image matrix and compared with fit,
 * the zoom-1 scale.
 */
package com.landalia.subwaymapxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.landalia.util.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	long time;

	/**
	 * Takes x,y pairs, one per pointer, with pointer ids 0..n-1. Each event advances time by 10 ms
	 * so the gesture detector sees time moving forward.
	 */
	MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 10;
		return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	// 两个手指的距离从from变到to
	void pinch(View view, float from, float to) {
		float cx = view.getWidth() / 2f;
		float cy = view.getHeight() / 2f;
		// Encodes pointer index 1 into the action, so the event reports the second finger going
		// down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - from / 2, cy));
		for (int i = 0; i <= 10; i++) {
			// Ten steps from from to to. A 300-to-2000 pinch asks for a factor of about 6.7, which
			// zoomBy clamps.
			float d = from + (to - from) * i / 10;
			view.dispatchTouchEvent(touch(i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, cx - d / 2, cy, cx + d / 2, cy));
		}
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, cx - to / 2, cy, cx + to / 2, cy));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - to / 2, cy));
	}

	void drag(View view, float dx, float dy) {
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// Two moves that add up to (dx, dy), checking that deltas accumulate through last.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy));
	}

	static float[] matrix(TouchImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	// zoom为1时的缩放比: 整张地图适配显示区域
	static float fit(View view) {
		// Assumes a 2400-pixel-square map drawable, so min(w/2400, h/2400) reduces to this.
		return Math.min(view.getWidth(), view.getHeight()) / 2400f;
	}

	@Test
	public void tapOnTheListOpensTheMapDrawn() {
		ShowSubWayMapActivity screen = StartApp.tap(StartApp.launch(), 0).get();
		assertEquals("Hillport", screen.titleView.getText().toString());
		Bitmap map = ((BitmapDrawable) screen.mapView.getDrawable()).getBitmap();
		// 车站Market(-300, 0): 白色的圆, 线路颜色的边
		assertEquals(Color.WHITE, map.getPixel(900, 1200));
		assertEquals(0xffd02020, map.getPixel(900, 1192));
	}

	@Test
	public void pinchZoomsWithinLimitsAndDragPans() {
		TouchImageView view = StartApp.tap(StartApp.launch(), 0).get().mapView;
		float fit = fit(view);
		assertEquals(fit, matrix(view)[Matrix.MSCALE_X], 1e-4);
		
		// Two pinches make sure the ceiling is reached. The assertion expects 10 times fit, which
		// is above TouchImageView's default maxZoom of 3.
		pinch(view, 300, 2000);
		pinch(view, 300, 2000);
		assertEquals(10 * fit, matrix(view)[Matrix.MSCALE_X], 1e-4);
		
		float[] before = matrix(view);
		// After a centred zoom the image overflows the view with room on both sides, so keepInside
		// leaves a 50/30 pan unclamped.
		drag(view, 50, 30);
		assertEquals(before[Matrix.MTRANS_X] + 50, matrix(view)[Matrix.MTRANS_X], 1e-3);
		assertEquals(before[Matrix.MTRANS_Y] + 30, matrix(view)[Matrix.MTRANS_Y], 1e-3);
		
		// Pinching in twice must stop at zoom 1, the fitted size.
		pinch(view, 2000, 300);
		pinch(view, 2000, 300);
		assertEquals(fit, matrix(view)[Matrix.MSCALE_X], 1e-4);
	}

	@Test
	public void eachMapComesBackWhereItWasLeft() {
		ActivityController<ShowSubWayMapActivity> screen = StartApp.tap(StartApp.launch(), 0);
		pinch(screen.get().mapView, 300, 2000);
		drag(screen.get().mapView, 50, 30);
		float[] left = matrix(screen.get().mapView);
		screen.pause().stop().destroy();
		
		// 重新启动应用, 再打开同一个地图
		MapListActivity list = StartApp.launch();
		screen = StartApp.tap(list, 0);
		// Compares all nine matrix values, so both scale and translation must survive a fresh
		// manager.
		assertArrayEquals(left, matrix(screen.get().mapView), 1e-3f);
		screen.pause().stop().destroy();
		
		// 另一个地图没有缩放过: 整张显示
		TouchImageView other = StartApp.tap(list, 1).get().mapView;
		assertEquals(fit(other), matrix(other)[Matrix.MSCALE_X], 1e-4);
	}
}
