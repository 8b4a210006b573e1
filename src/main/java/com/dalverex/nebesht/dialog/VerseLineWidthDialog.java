/*
 * Lets the user pick a stroke width from 0 to 20 for a line, previewed as a horizontal line drawn
 * into a bitmap shown in an image view. strokeWidth holds the working value as a float. The bar,
 * the default button and the initial setup set it and then call drawSample, which redraws after a
 * short delay. Select passes strokeWidth to the listener and closes the dialog.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;

public class VerseLineWidthDialog extends Dialog
{
	private ImageView sampleImage;
	private AppCompatSeekBar widthSeekBar;
	/**
	 * A float, so a fractional width passed in, or used as the default, reaches Select unchanged.
	 * The bar only changes it in whole steps.
	 */
	private float strokeWidth;
	private final boolean allowDefault;
	private final float defaultWidth;
	private final StrokeWidthListener listener;

	public interface StrokeWidthListener
	{
		void onSelected(float strokeWidth);
	}

	public VerseLineWidthDialog(Context context,
							 float currentWidth,
							 boolean allowDefault,
							 float defaultWidth,
						 	 StrokeWidthListener newListener)
	{
		super(context);
		this.strokeWidth = currentWidth;
		this.allowDefault = allowDefault;
		this.defaultWidth = defaultWidth;
		this.listener = newListener;
	}

	private void drawSample()
	{
		// The redraw is posted for MainActivity.shortAnimTime, so the view's size is read when the
		// task runs, after layout; Bitmap.createBitmap rejects a zero width or height. Each run
		// builds a new bitmap from the current strokeWidth.
		new Handler(Looper.getMainLooper()).postDelayed(() ->
														{
															Canvas lineCanvas = new Canvas();
															Paint linePaint = new Paint();
															linePaint.setColor(
																	ContextCompat.getColor(getContext(),
																			  R.color.textPrimary));
															linePaint.setAntiAlias(true);
															linePaint.setStyle(Paint.Style.STROKE);
															linePaint.setStrokeJoin(Paint.Join.ROUND);
															// In Android's Paint, a width of 0 draws a one-pixel
															// hairline rather than nothing.
															linePaint.setStrokeWidth(strokeWidth);
															Bitmap lineBitmap = Bitmap.createBitmap(sampleImage.getWidth(),
																									sampleImage.getHeight(),
																									Bitmap.Config.ARGB_8888);
															lineCanvas.setBitmap(lineBitmap);
															// The line sits at half the height and spans two
															// thirds of the width. On a 900 px wide view it runs
															// from x 150 to 750.
															lineCanvas.drawLine(
																	(float) sampleImage.getWidth() / 2 - (float) sampleImage.getWidth() / 3,
																	(float) sampleImage.getHeight() / 2, (float) sampleImage.getWidth() / 2 + (float) sampleImage.getWidth() / 3,
																	(float) sampleImage.getHeight() / 2, linePaint);
															sampleImage.setImageBitmap(lineBitmap);
														}, MainActivity.shortAnimTime);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_stroke_width);
		int overlayColor = ContextCompat.getColor(getContext(),R.color.colorOverlay);
		findViewById(R.id.dialog_stroke_width).setBackgroundColor(
				MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
		if ( getWindow() != null )
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
								  WindowManager.LayoutParams.WRAP_CONTENT);
		setTitle(R.string.image_width);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		sampleImage = findViewById(R.id.iv_dsw_Sample);
		widthSeekBar = findViewById(R.id.sb_dsw_Width);
		widthSeekBar.setMax(20);
		widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if ( fromUser )
				{
					// Progress p becomes a width of p pixels, from 0 to 20.
					strokeWidth = progress;
					drawSample();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		// The cast truncates. A width of 2.5 puts the bar at 2, while strokeWidth and the preview
		// stay at 2.5 until the bar is moved. Because fromUser is false here, the listener leaves
		// the field alone.
		widthSeekBar.setProgress((int) strokeWidth);
		drawSample();
		Button selectButton = findViewById(R.id.btn_dsw_Select);
		selectButton.setOnClickListener(v ->
										{
											if ( listener != null )
												listener.onSelected(strokeWidth);
											dismiss();
										});
		Button defaultButton = findViewById(R.id.btn_dsw_Default);
		defaultButton.setOnClickListener(v ->
									 {
										 if ( allowDefault )
										 {
											 widthSeekBar.setProgress((int) defaultWidth);
											 // The field is set after the bar, because the
											 // listener skips progress set from code. The default
											 // uses the same truncating cast for the bar.
											 strokeWidth = defaultWidth;
											 drawSample();
										 }
									 });
		defaultButton.setVisibility(allowDefault?View.VISIBLE:View.GONE);
		Button closeButton = findViewById(R.id.btn_dsw_Close);
		closeButton.setOnClickListener(v -> dismiss());
		// Queues one more redraw behind the first layout pass; drawSample still waits
		// shortAnimTime before it reads the size.
		new Handler(Looper.getMainLooper()).post(() -> drawSample());
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The window background is set to the windowBackground color each time the dialog starts.
		if ( getWindow() != null )
			getWindow().setBackgroundDrawable(
					new ColorDrawable(
							ContextCompat.getColor(getContext(),R.color.windowBackground)));
	}
}
