/*
 * Shows a dialog where four seek bars, each 0 to 150, set top, left, bottom and right margins,
 * with a bitmap preview of a square and an inner square inset by those margins. The four int
 * fields hold the working values. Each bar listener, the lock toggle and the default button change
 * those fields and then call updateSample, which redraws the preview from them after a short
 * delay. A lock toggle, saved in default shared preferences under "imageMarginLock", keeps all
 * four margins equal. Select passes the fields to the listener and dismisses; Close, Back and
 * outside taps dismiss without calling it.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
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
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;

public class ImageMarginDialog extends Dialog
{
	private ImageView sampleImage;
	private AppCompatSeekBar topSeekBar;
	private AppCompatSeekBar leftSeekBar;
	private AppCompatSeekBar bottomSeekBar;
	private AppCompatSeekBar rightSeekBar;
	/**
	 * Working margins in seek-bar units, 0 to 150 once a bar is moved; only the preview scales
	 * them (divided by 3.5), and Select reports them unscaled.
	 */
	private int top;
	private int left;
	private int bottom;
	private int right;
	/**
	 * Read only by the default button, which is hidden when allowDefault is false.
	 */
	private final int defaultTop;
	private final int defaultLeft;
	private final int defaultBottom;
	private final int defaultRight;
	private final boolean allowDefault;
	private final MarginListener listener;

	/**
	 * Called from Select with the values in top, left, bottom, right order, which is not the left,
	 * top, right, bottom order of Android's Rect constructors.
	 */
	public interface MarginListener
	{
		void onSelected(int newTop, int newLeft, int newBottom, int newRight);
	}

	public ImageMarginDialog(Context context,
							 int currentTop,
							 int currentLeft,
						 	 int currentBottom,
						 	 int currentRight,
							 boolean allowDefault,
							 int newDefaultTop,
							 int newDefaultLeft,
							 int newDefaultBottom,
							 int newDefaultRight,
							 MarginListener newListener)
	{
		super(context);
		this.top = currentTop;
		this.left = currentLeft;
		this.bottom = currentBottom;
		this.right = currentRight;
		this.allowDefault = allowDefault;
		this.defaultTop = newDefaultTop;
		this.defaultLeft = newDefaultLeft;
		this.defaultBottom = newDefaultBottom;
		this.defaultRight = newDefaultRight;
		this.listener = newListener;
	}

	/**
	 * The redraw is posted for MainActivity.shortAnimTime, so the view's width and height are read
	 * when the task runs, after the image view has been laid out; Bitmap.createBitmap rejects a
	 * zero width or height. Each run builds a fresh bitmap from the fields as they are at that
	 * moment.
	 */
	private void updateSample()
	{
		new Handler(Looper.getMainLooper()).postDelayed(() ->
			{
				Canvas rectCanvas = new Canvas();
				Paint rectPaint = new Paint();
				rectPaint.setAntiAlias(true);
				rectPaint.setStyle(Paint.Style.STROKE);
				Bitmap rectBitmap = Bitmap.createBitmap(sampleImage.getWidth(),
														sampleImage.getHeight(),
														Bitmap.Config.ARGB_8888);
				rectCanvas.setBitmap(rectBitmap);
				// Centered square as tall as the view; the inner square is inset by the scaled margins
				RectF rect = new RectF(
						((float) sampleImage.getWidth() / 2) - ((float) sampleImage.getHeight() / 2),
						0,
						((float) sampleImage.getWidth() / 2) + ((float) sampleImage.getHeight() / 2),
						sampleImage.getHeight());
				RectF marginRect = new RectF(rect);
				// Worked example: in a 600×300 view the outer square spans x 150 to 450 and y 0 to
				// 300. A top margin of 35 moves the inner top edge down 10 px, and the maximum of
				// 150 moves it about 42.9 px.
				marginRect.top += top / 3.5f;
				marginRect.left += left / 3.5f;
				marginRect.bottom -= bottom / 3.5f;
				marginRect.right  -=  right / 3.5f;
				rectPaint.setColor(ContextCompat.getColor(getContext(),R.color.textSecondary));
				rectPaint.setStrokeWidth(5);
				// The outer square is drawn first, thicker and in the secondary text color, then
				// the inset square is drawn thinner in the primary color on top.
				rectCanvas.drawRect(rect, rectPaint);
				rectPaint.setColor(ContextCompat.getColor(getContext(),R.color.textPrimary));
				rectPaint.setStrokeWidth(3);
				rectCanvas.drawRect(marginRect, rectPaint);
				sampleImage.setImageBitmap(rectBitmap);
			}, MainActivity.shortAnimTime);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_image_margins);
		int overlayColor = ContextCompat.getColor(getContext(),R.color.colorOverlay);
		// In night mode the overlay color sits behind the content; otherwise the background is
		// transparent.
		findViewById(R.id.dialog_image_margins).setBackgroundColor(
				MainActivity.isNightMode(getContext()) ? overlayColor : Color.TRANSPARENT);
		if ( getWindow() != null )
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
								  WindowManager.LayoutParams.WRAP_CONTENT);
		setTitle(R.string.image_margin);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
				getContext().getApplicationContext());
		// The saved state is restored before the listener is attached, so reopening with the lock
		// on neither averages the margins nor rewrites the preference.
		boolean isLocked = preferences.getBoolean("imageMarginLock", false);
		AppCompatToggleButton lockToggle = findViewById(R.id.tb_dim_PropLock);
		lockToggle.setChecked(isLocked);
		// The listener uses seek bar fields that are assigned further down; it only fires when the
		// user toggles, which happens after onCreate has set them.
		lockToggle.setOnCheckedChangeListener(
				(btnView, isChecked) ->
				{
					if (isChecked)
					{
						// Integer division truncates: margins of 10, 20, 30 and 41 sum to 101, so
						// all four become 25. Turning the lock off keeps the current values. In
						// both cases the new state is saved.
						int averageMargin = (top + left + bottom + right) / 4;
						ShadowOffsetDialog.setBarsProgressInt(
								new AppCompatSeekBar[]{topSeekBar, leftSeekBar,
													   bottomSeekBar, rightSeekBar},
								averageMargin, 0);
						// The fields are set here directly because progress set from code arrives
						// with fromUser false, and the bar listeners ignore it.
						top = averageMargin;
						left = averageMargin;
						bottom = averageMargin;
						right = averageMargin;
						updateSample();
					}
					PreferenceManager.getDefaultSharedPreferences(
							getContext().getApplicationContext()).edit().putBoolean(
							"imageMarginLock",
							isChecked).apply();
				});
		sampleImage = findViewById(R.id.iv_dim_Sample);
		topSeekBar = findViewById(R.id.sb_dim_Top);
		topSeekBar.setMax(150);
		topSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags change the fields. Progress set from code in this class reports
				// fromUser false and is skipped, so it cannot feed back into these listeners.
				if ( fromUser )
				{
					if ( lockToggle.isChecked() )
					{
						// With the lock on, moving any bar sets all four margins to its progress
						// and brings the other bars into line.
						top = progress;
						left = progress;
						bottom = progress;
						right = progress;
						ShadowOffsetDialog.setBarsProgressInt(
								new AppCompatSeekBar[]{topSeekBar, leftSeekBar, bottomSeekBar,
													   rightSeekBar}, progress, 0);
					}
					else
						top = progress;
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
		leftSeekBar = findViewById(R.id.sb_dim_Left);
		leftSeekBar.setMax(150);
		// The left, bottom and right listeners follow the top one, each writing its own side when
		// the lock is off.
		leftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if ( fromUser )
				{
					if (lockToggle.isChecked())
					{
						top = progress;
						left = progress;
						bottom = progress;
						right = progress;
						ShadowOffsetDialog.setBarsProgressInt(
								new AppCompatSeekBar[]{topSeekBar, leftSeekBar, bottomSeekBar,
													   rightSeekBar}, progress, 0);
					}
					else
						left = progress;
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
		bottomSeekBar = findViewById(R.id.sb_dim_Bottom);
		bottomSeekBar.setMax(150);
		bottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if ( fromUser )
				{
					if (lockToggle.isChecked())
					{
						top = progress;
						left = progress;
						bottom = progress;
						right = progress;
						ShadowOffsetDialog.setBarsProgressInt(
								new AppCompatSeekBar[]{topSeekBar, leftSeekBar, bottomSeekBar,
													   rightSeekBar}, progress, 0);
					}
					else
						bottom = progress;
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
		rightSeekBar = findViewById(R.id.sb_dim_Right);
		rightSeekBar.setMax(150);
		rightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if ( fromUser )
				{
					if (lockToggle.isChecked())
					{
						top = progress;
						left = progress;
						bottom = progress;
						right = progress;
						ShadowOffsetDialog.setBarsProgressInt(
								new AppCompatSeekBar[]{topSeekBar, leftSeekBar, bottomSeekBar,
													   rightSeekBar}, progress, 0);
					}
					else
						right = progress;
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
		// The bars start at the values passed in. These calls leave the fields untouched, because
		// fromUser is false.
		topSeekBar.setProgress(top);
		leftSeekBar.setProgress(left);
		bottomSeekBar.setProgress(bottom);
		rightSeekBar.setProgress(right);
		updateSample();
		Button selectButton = findViewById(R.id.btn_dim_Select);
		// A null listener is allowed; the dialog still closes.
		selectButton.setOnClickListener(v ->
									  {
										  if ( listener != null )
											  listener.onSelected(top, left, bottom, right);
										  dismiss();
									  });
		Button defaultButton = findViewById(R.id.btn_dim_Default);
		defaultButton.setOnClickListener(v ->
									{
										// The bars are reset first and the fields after, because
										// the bar listeners ignore changes made from code.
										if ( allowDefault )
										{
											topSeekBar.setProgress(defaultTop);
											leftSeekBar.setProgress(defaultLeft);
											bottomSeekBar.setProgress(defaultBottom);
											rightSeekBar.setProgress(defaultRight);
											top = defaultTop;
											left = defaultLeft;
											bottom = defaultBottom;
											right = defaultRight;
											updateSample();
										}
									});
		defaultButton.setVisibility(allowDefault ? View.VISIBLE : View.GONE);
		Button closeButton = findViewById(R.id.btn_dim_Close);
		closeButton.setOnClickListener(v -> dismiss());
		// Queues one more redraw behind the first layout pass; updateSample still waits
		// shortAnimTime before it reads the view size.
		new Handler(Looper.getMainLooper()).post(() -> updateSample());
	}

	@Override
	public void onStart()
	{
		// The window background is set to the windowBackground color on every start.
		super.onStart();
		if ( getWindow() != null )
			getWindow().setBackgroundDrawable(
					new ColorDrawable(
							ContextCompat.getColor(getContext(),R.color.windowBackground)));
	}
}
