/*
 * Lets the user pick how many spaces, 0 to 4, separate words, previewed on a random excerpt from
 * PoemDatabaseHelper with each space replaced accordingly. spaceCount holds the working value. The
 * bar, the default button and the initial setup set it and then call updateSample. Select hands
 * spaceCount to the listener and closes the dialog.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

public class NumSpacingDialog extends Dialog
{
	private TextView sampleText;
	private String sampleString = "";
	private AppCompatSeekBar numSpaceSeekBar;
	private int spaceCount;
	private final int defaultCount;
	private final boolean allowDefault;
	private final NumSpacingListener listener;

	public interface NumSpacingListener
	{
		void onSelected(int spaceCount);
	}

	public  NumSpacingDialog(Context context, int currentCount, boolean allowDefault, int defaultCount, NumSpacingListener newListener)
	{
		super(context);
		this.spaceCount = currentCount;
		this.allowDefault = allowDefault;
		this.defaultCount = defaultCount;
		this.listener = newListener;
	}

	/**
	 * Each call rebuilds the text from sampleString rather than from what is shown, so repeated
	 * calls do not compound the replacement.
	 */
	private void updateSample()
	{
		// Filled only when spaceCount is above zero. At zero, U+200C shows no gap but stops the
		// letters on either side from joining in cursive scripts.
		String spaceString = "";
		// With no spaces, words are separated by a zero-width non-joiner instead
		if ( spaceCount == 0 )
			sampleText.setText(sampleString.replace(" ","\u200C"));
		else
		{
			// Builds a run of spaceCount spaces. With 3, each single space in the excerpt becomes
			// three, and two adjacent spaces become six.
			for ( int i = 0; i < spaceCount; i++ )
				spaceString = spaceString.concat(" ");
			sampleText.setText(sampleString.replace(" ", spaceString));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_num_space);
		int overlayColor = ContextCompat.getColor(getContext(),R.color.colorOverlay);
		findViewById(R.id.dialog_num_space).setBackgroundColor(
				MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
		if ( getWindow() != null)
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
								  WindowManager.LayoutParams.WRAP_CONTENT);
		setTitle(R.string.image_num_space);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		sampleText = findViewById(R.id.tv_dns_Sample);
		sampleText.setText(R.string.app_name);
		numSpaceSeekBar = findViewById(R.id.sb_dns_NumSpace);
		// Bar positions map directly to space counts. A currentCount above 4 shows on the bar as
		// 4, while spaceCount keeps the passed value until the bar is moved.
		numSpaceSeekBar.setMax(4);
		numSpaceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if ( fromUser )
				{
					spaceCount = progress;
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
		// Progress set from code arrives with fromUser false, so spaceCount is left as passed. The
		// next call shows empty text until the excerpt is loaded.
		numSpaceSeekBar.setProgress(spaceCount);
		updateSample();
		Button selectButton = findViewById(R.id.btn_dns_Select);
		selectButton.setOnClickListener(v ->
										{
											if ( listener != null )
												listener.onSelected(spaceCount);
											dismiss();
										});
		Button defaultButton = findViewById(R.id.btn_dns_Default);
		defaultButton.setOnClickListener(v ->
										 {
											 if ( allowDefault )
											 {
												 // The bar is set first and the field after, because
												 // the listener ignores changes made from code.
												 numSpaceSeekBar.setProgress(defaultCount);
												 spaceCount = defaultCount;
												 updateSample();
											 }
										 });
		defaultButton.setVisibility(allowDefault?View.VISIBLE:View.GONE);
		Button closeButton = findViewById(R.id.btn_dns_Close);
		closeButton.setOnClickListener(v -> dismiss());
		// Runs on the main thread once onCreate has returned. It loads one excerpt, closes the
		// helper, then redraws with the excerpt.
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
