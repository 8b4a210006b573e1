/*
 * Draws an image through two matrices: fitMatrix fits the image in the view, turned a quarter if
 * asked, and drawMatrix adds the user's zoom and drag on top. Pinch and double tap go through
 * zoomTo, which clamps the zoom, scales drawMatrix about the gesture point and tells the listener.
 * Dragging moves drawMatrix directly. Both then call keepInView, which shifts the image so it is
 * centred or shows no empty edge. A new drawable or a new size rebuilds the fit and resets the
 * zoom to 1.
 */
package com.dalverex.nebesht.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that fits its image and lets the user zoom (pinch, double tap) and drag it. Zoom 1
 * means fitted; zoom never goes below 1 or above the max zoom.
 */
public class TouchImageView extends AppCompatImageView {

	public interface ScaleChangedListener {
		void onScaleChanged(float newScale, PointF focus);
	}

	public interface DrawFailedListener {
		void onDrawFailed(Exception e);
	}

	private final Matrix fitMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	/**
	 * The factor drawMatrix scales beyond fitMatrix; 1 means exactly fitted.
	 */
	private float zoom = 1f;
	private float maxZoom = 3f;
	private float doubleTapScale = 2f;
	private boolean rotateImageToFitScreen = false;
	private ScaleChangedListener scaleChangedListener;
	private DrawFailedListener drawFailedListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type makes the ImageView draw with the matrix passed to setImageMatrix
		// instead of its own scaling.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the last scale event, so it multiplies the current
				// zoom. At zoom 2, a factor of 2 asks for 4, which the default maxZoom clamps to
				// 3.
				zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A zoomed-in image goes back to fit, and a fitted one goes to doubleTapScale,
				// still clamped by zoomTo.
				zoomTo(zoom > 1f ? 1f : doubleTapScale, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// GestureDetector gives the distance as previous minus current position, so
				// negating it makes the image follow the finger.
				drawMatrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				return true;
			}
		});
	}

	/**
	 * The current zoom is not clamped again; the new bound applies from the next zoom change.
	 */
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setDoubleTapScale(float doubleTapScale) {
		this.doubleTapScale = doubleTapScale;
	}

	/** When set, an image turns a quarter so its long side lies along the view's long side. */
	public void setRotateImageToFitScreen(boolean rotate) {
		this.rotateImageToFitScreen = rotate;
		refreshView();
	}

	public void setScaleChangedListener(ScaleChangedListener listener) {
		this.scaleChangedListener = listener;
	}

	/** Told when drawing the image throws, for example for a recycled bitmap. */
	public void setDrawFailedListener(DrawFailedListener listener) {
		this.drawFailedListener = listener;
	}

	public float getCurrentZoom() {
		return zoom;
	}

	/** Zooms about the view's centre. */
	public void setZoom(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/** Fits the image to the view again, at zoom 1. */
	public void refreshView() {
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		// Before layout or without an image there is nothing to fit; onSizeChanged and
		// setImageDrawable call this again later.
		if (d == null || d.getIntrinsicWidth() < 1 || d.getIntrinsicHeight() < 1 || vw < 1 || vh < 1) return;
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		fitMatrix.reset();
		// The image turns only when its orientation differs from the view's. Example: a 400x200
		// image in a 100x300 view rotates about the origin into negative x, is shifted right by
		// its height, and swaps to 200x400. Then s = min(100/200, 300/400) = 0.5 gives 100x200,
		// offset by (0, 50) to centre it.
		if (rotateImageToFitScreen && (dw > dh) != (vw > vh)) {
			fitMatrix.postRotate(90);
			fitMatrix.postTranslate(dh, 0);
			float t = dw;
			dw = dh;
			dh = t;
		}
		float s = Math.min(vw / dw, vh / dh);
		fitMatrix.postScale(s, s);
		fitMatrix.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
		drawMatrix.set(fitMatrix);
		setImageMatrix(drawMatrix);
		// The listener hears of the reset only when the zoom actually changed, with the view's
		// centre as the focus.
		if (zoom != 1f) {
			zoom = 1f;
			if (scaleChangedListener != null) scaleChangedListener.onScaleChanged(zoom, new PointF(vw / 2f, vh / 2f));
		}
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		if (getDrawable() == null) return;
		float newZoom = Math.max(1f, Math.min(maxZoom, scale));
		// A clamped value equal to the current zoom changes nothing and notifies no one.
		if (newZoom == zoom) return;
		// Scaling by the ratio new/old keeps the total scale over the fit equal to zoom; going
		// from 1.5 to 3 scales by 2 about the focus.
		drawMatrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
		zoom = newZoom;
		keepInView();
		if (scaleChangedListener != null) scaleChangedListener.onScaleChanged(zoom, new PointF(focusX, focusY));
	}

	/** Centres an image smaller than the view and keeps a larger one from leaving empty edges. */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null) return;
		float[] corners = {0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()};
		drawMatrix.mapPoints(corners);
		// A quarter turn can swap which mapped corner lies on which side, so min and max give the
		// image's bounds either way.
		float left = Math.min(corners[0], corners[2]), right = Math.max(corners[0], corners[2]);
		float top = Math.min(corners[1], corners[3]), bottom = Math.max(corners[1], corners[3]);
		drawMatrix.postTranslate(offset(left, right, getWidth()), offset(top, bottom, getHeight()));
		setImageMatrix(drawMatrix);
	}

	private static float offset(float start, float end, int size) {
		// Returns the shift along one axis. If the image fits, it is centred: size 100, start 10,
		// end 70 gives (100 - 60) / 2 - 10 = 10. Otherwise a gap at the start (start 10, end 250)
		// shifts by -10, a gap at the end shifts by size - end, and no gap shifts nothing.
		if (end - start <= size) return (size - (end - start)) / 2f - start;
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Called by the super constructor before the fields exist.
		if (fitMatrix != null) refreshView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refreshView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and returning true keeps this view receiving the rest of
		// each gesture.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A failing draw is swallowed instead of crashing the app, and reported when a listener is
		// set.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			if (drawFailedListener != null) drawFailedListener.onDrawFailed(e);
		}
	}
}
