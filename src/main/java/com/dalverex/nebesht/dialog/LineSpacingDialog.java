/*
 * Lets the user choose a line-spacing multiplier from 1.0 to 2.0 in steps of one eighth on a
 * nine-position seek bar, previewed on a random excerpt from PoemDatabaseHelper. lineSpacing holds
 * the working value. The bar, the default button and the initial setup change it and then call
 * updateSample, which reapplies both the text and the multiplier. Select hands lineSpacing to the
 * listener and closes the dialog.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;

public class LineSpacingDialog extends Dialog
{
	private TextView sampleText;
	/**
	 * Stays empty until the posted task loads an excerpt, so the first updateSample replaces the
	 * app-name placeholder with empty text.
	 */
	private String sampleString = "";
	private AppCompatSeekBar spaceSeekBar;
	private float lineSpacing;
	private final boolean allowDefault;
	private final float defaultSpacing;
	private final LineSpacingListener listener;

	public interface LineSpacingListener
	{
		void onSelected(float lineSpacing);
	}

	public LineSpacingDialog(Context context,
							 float currentSpacing,
							 boolean allowDefault,
							 float defaultSpacing,
						 	 LineSpacingListener newListener)
	{
		super(context);
		this.lineSpacing = currentSpacing;
		this.allowDefault = allowDefault;
		this.defaultSpacing = defaultSpacing;
		this.listener = newListener;
	}

	private void updateSample()
	{
		sampleText.setText(sampleString);
		// With zero extra pixels, the spacing comes only from the multiplier applied to the font's
		// line height.
		sampleText.setLineSpacing(0, lineSpacing);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_line_space);
		int overlayColor = ContextCompat.getColor(getContext(),R.color.colorOverlay);
		findViewById(R.id.dialog_line_space).setBackgroundColor(
				MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
		if ( getWindow() != null )
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
								  WindowManager.LayoutParams.WRAP_CONTENT);
		setTitle(R.string.image_line_spacing);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		sampleText = findViewById(R.id.tv_dls_Sample);
		sampleText.setText(R.string.app_name);
		// On API 28 and above, turning off fallback line spacing keeps the line height from the
		// primary font, so glyphs from fallback fonts with taller metrics do not change the
		// preview.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			sampleText.setFallbackLineSpacing(false);
		spaceSeekBar = findViewById(R.id.sb_dls_Space);
		spaceSeekBar.setMax(8);
		spaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags update the field. For example, progress 3 gives 1 + 3/8 = 1.375,
				// and the maximum of 8 gives 2.0.
				if ( fromUser )
				{
					// Each step adds 1/8 to the line spacing multiplier
					lineSpacing = ((float) progress / 8) + 1.0f;
					updateSample();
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
		// The inverse mapping rounds to the nearest step. A spacing of 1.5 gives 4, while 1.3
		// gives round(2.4) = 2, so the bar shows 1.25 but lineSpacing keeps 1.3 until the bar is
		// moved. The default button uses the same rounding.
		spaceSeekBar.setProgress(Math.round((lineSpacing - 1.0f) * 8));
		updateSample();
		Button selectButton = findViewById(R.id.btn_dls_Select);
		selectButton.setOnClickListener(v ->
										{
											if ( listener != null )
												listener.onSelected(lineSpacing);
										  	dismiss();
										});
		Button defaultButton = findViewById(R.id.btn_dls_Default);
		defaultButton.setOnClickListener(v ->
										 {
											 if ( allowDefault )
											 {
												 spaceSeekBar.setProgress(
														 Math.round((defaultSpacing - 1.0f) * 8));
												 // The field is set after the bar, because progress
												 // set from code reaches the listener with fromUser
												 // false and is ignored.
												 lineSpacing = defaultSpacing;
												 updateSample();
											 }
										 });
		defaultButton.setVisibility(allowDefault ? View.VISIBLE : View.GONE);
		Button closeButton = findViewById(R.id.btn_dls_Close);
		closeButton.setOnClickListener(v -> dismiss());
		// Runs on the main thread after onCreate returns. It fetches one excerpt, closes the
		// helper straight away, then refreshes the preview with the excerpt.
		new Handler(Looper.getMainLooper()).post(() ->
									 {
										 PoemDatabaseHelper dbHelper = new PoemDatabaseHelper(getContext());
										 sampleString = dbHelper.getRandomExcerpt();
										 dbHelper.close();
										 updateSample();
									 });
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if ( getWindow() != null )
			getWindow().setBackgroundDrawable(
					new ColorDrawable(
							ContextCompat.getColor(getContext(),R.color.windowBackground)));
	}
}
