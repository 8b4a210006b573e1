/*
 * Shows the text of one poem entry, chosen by nameId, which LoadTask fetches off the main thread
 * from PoemDatabaseHelper, along with its title path, neighbouring entries and favorite and note
 * ids from NoteDatabase. onCreate reads the Bundle built by createArguments. onViewCreated wires a
 * fixed toolbar and a draggable floating toolbar, then schedules loadData. onResume reapplies font
 * size, color, line spacing and floating-toolbar settings from the default SharedPreferences.
 * LoadTask writes its results straight into the fragment's fields and then updates the views on
 * the main thread. Toolbar side, floating-toolbar position, text color and the last bookmark are
 * kept in SharedPreferences so later visits reuse them.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.textclassifier.TextClassifier;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.ScrollViewNebesht;
import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.controls.TextViewNebesht;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.dialog.ColorPickerDialog;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.dalverex.nebesht.ui.EmptyActionModeCallback;
import com.dalverex.nebesht.ui.HtmlPrinter;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class LinesFragment extends StateTrackingFragment
{
	// ----------------------------------------------------------------------
	private long nameId, poetId, titleId, nextNameId, prevNameId;
	/**
	 * Zero means the entry has no favorite or note; the star and note buttons test these with > 0
	 * to pick their icon and action.
	 */
	private long favoriteId = 0, noteId = 0;

	/**
	 * gotoQuery makes a finished load scroll to the first line matching query; addBookmark makes
	 * it store nameId as "lastNameId" and play the bookmark animation.
	 */
	private boolean gotoQuery, exactMatch, showNumeration, addBookmark;
	private boolean fullScreen = false;

	private String title, query;


	// ----------------------------------------------------------------------
	private LoadTask loadTask;


	// ----------------------------------------------------------------------
	// local member variables
    // ----------------------------------------------------------------------
	private LinearLayout toolbarBar;
	private RelativeLayout topBar, linesLayout;
	private ScrollViewNebesht linesScroll;
	private TextViewNebesht linesText;

	private ImageView bookmarkImage;

	private ImageButton nextButton, prevButton, starButton, noteButton, replaceButton;

	/**
	 * Only 1 and 2 are laid out by applyToolbarLayout; the replace button flips between them and
	 * saves the value under "linesToolbar".
	 */
	private int toolbarMode = 1; // 1 -> TOP, 2 -> BOTTOM

	// ------------------------------
	// FloatToolbar variables
	private FrameLayout floatToolbar;
	private ImageButton fullScreenButton, backButton, meanButton, webSearchButton, textSizeUpButton,
		textSizeDownButton, scrollTopButton, scrollBottomButton, printButton, numerationButton,
		moveButton, textColorButton;

	/**
	 * Offset between the toolbar's corner and the finger, taken on ACTION_DOWN so the toolbar
	 * keeps its place under the finger while dragging.
	 */
	private float dragOffsetX, dragOffsetY;
	/**
	 * Time the floating toolbar was last shown; a tap on the text within 750 ms of this is ignored
	 * so the long-click that showed it does not hide it again.
	 */
	private long lastTapTime;

	private boolean floatEnabled = true;
	/**
	 * Cleared by any touch on the move button so the pending auto-hide skips hiding once, and set
	 * back to true when that auto-hide runs.
	 */
	private boolean moveAllowed = true;

	/**
	 * Milliseconds before the floating toolbar hides itself; onResume sets it to -1 when auto-hide
	 * is off, which stops the timer from being posted.
	 */
	private int autoHideDelay = 4 * 1000;

	// ----------------------------------------------------------------------
	// implementing gesture & touch start
	// ----------------------------------------------------------------------
	@SuppressLint("ClickableViewAccessibility")
	private void setupButtons()
	{
		// The toolbar starts hidden and is only shown through toggleFloatToolbar, which also
		// places it.
		floatToolbar.setVisibility(View.INVISIBLE);

		// Flips the full-screen state, then swaps the icon after shortAnimTime so it changes once
		// the layout change has begun; the delayed runnable checks isViewReady because the view
		// may be gone by then.
		fullScreenButton.setOnClickListener(v -> {
			fullScreen = !fullScreen;
			setFullScreen(fullScreen);

			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				if (!isViewReady()) return;

				fullScreenButton.setImageDrawable(fullScreen ? AppCompatResources.getDrawable(requireContext(), R.drawable.ic_fullscreen_off)
						 									 : AppCompatResources.getDrawable(requireContext(), R.drawable.ic_fullscreen));
			}, MainActivity.shortAnimTime);

			toggleFloatToolbar();
		});


		// Goes through the activity's back handling, so handleBack gets the first chance to leave
		// full screen or hide this toolbar.
		backButton.setOnClickListener(v -> requireActivity().onBackPressed());


		meanButton.setOnClickListener(v -> {

			// Dictionary lookup is only for short phrases: more than three spaces is refused, so
			// "a b c d" (3 spaces) is looked up but "a b c d e" (4 spaces) shows the snackbar.
			if (AppUtils.countChar(selectedOrAllText(linesText), ' ') > 3)
			{
				AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_lines_mean_long,
						Snackbar.LENGTH_LONG);

				return;
			}

			String query = null;

			try
			{
				// If encoding throws, query stays null and no tab is opened, but the toolbar is
				// still toggled below.
				query = URLEncoder.encode(selectedOrAllText(linesText), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}

			// An empty selection falls back to the whole text in selectedOrAllText, so this is
			// only empty when the view holds no text.
			if (query != null && !query.isEmpty())
			{
				final String url = "https://www.vajehyab.com/?q=" + query;

				CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
				builder.setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
				builder.setSecondaryToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
				builder.setNavigationBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
				builder.setStartAnimations(requireContext(), R.anim.enter_from_left, R.anim.exit_to_right);
				builder.setExitAnimations(requireContext(), R.anim.enter_from_right, R.anim.exit_to_left);
				builder.addDefaultShareMenuItem();
				builder.setShowTitle(false);
				CustomTabsIntent customTabsIntent = builder.build();

				try
				{
					// launchUrl can throw when no app can handle the intent; the user then gets a
					// toast instead of a crash.
					customTabsIntent.launchUrl(requireActivity(), Uri.parse(url));
				}
				catch (Exception e)
				{
					MainActivity.showToast((MainActivity) requireActivity(), R.string.msg_lines_mean_error);
				}
			}

			toggleFloatToolbar();
		});


		// Same flow as the dictionary button but builds a web search URL and has no word-count
		// limit.
		webSearchButton.setOnClickListener(v -> {

			String query = null;

			try
			{
				query = URLEncoder.encode(selectedOrAllText(linesText), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}

			if (query != null && !query.isEmpty())
			{
				final String url = "https://www.google.com/search?q=" + query;

				CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
				builder.setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
				builder.setStartAnimations(requireContext(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				builder.setExitAnimations(requireContext(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				CustomTabsIntent customTabsIntent = builder.build();

				try
				{
					customTabsIntent.launchUrl(requireActivity(), Uri.parse(url));
				}
				catch (Exception e)
				{
					MainActivity.showToast((MainActivity) requireActivity(), R.string.msg_lines_mean_error);
				}
			}

			toggleFloatToolbar();
		});


		// ------------------------------
		textSizeUpButton.setOnClickListener(v -> {

			// Sizes are in pixels and change by 4 per tap; growing stops once the size is above
			// 120 px.
			if (linesText.getTextSize() > 120F) return;

			float size = linesText.getTextSize();
			linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size + 4F);
		});


		textSizeDownButton.setOnClickListener(v -> {

			// Shrinking stops once the size is below 12 px, so from 14 px one tap gives 10 px and
			// further taps do nothing. onResume resets the size from the fontSize setting.
			if (linesText.getTextSize() < 12F) return;

			float size = linesText.getTextSize();
			linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 4F);
		});


		// fullFocus scrolling is posted so it runs after any pending layout of the scroll view.
		scrollTopButton.setOnClickListener(v -> linesScroll.post(() -> linesScroll.fullScroll(ScrollView.FOCUS_UP)));

		scrollBottomButton.setOnClickListener(v -> linesScroll.post(() -> linesScroll.fullScroll(ScrollView.FOCUS_DOWN)));

		printButton.setOnClickListener(v -> {

			// Printing needs KitKat or later; older systems get an info dialog instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				HtmlPrinter.printHtml(requireActivity(), title, selectedOrAllText(linesText));
			}
			else
			{
				((MainActivity) requireActivity()).showInfoDialog(getString(R.string.msg_print_cap),
						getString(R.string.msg_print_not_supported));
			}

			toggleFloatToolbar();
		});


		numerationButton.setOnClickListener(v -> {

			// Numeration is applied by the database query, so toggling it needs a reload;
			// addBookmark is cleared so this reload does not save the bookmark again, and silent
			// skips the info sheet and image dialog.
			showNumeration = !showNumeration;
			addBookmark = false;
			loadData(true);

			toggleFloatToolbar();
		});


		// Dragging uses raw screen coordinates plus the offset from ACTION_DOWN, and the position
		// is saved on ACTION_UP so the next show restores it.
		moveButton.setOnTouchListener((v, e) -> {

			// Any touch here, even one that is not a drag, stops the pending auto-hide from hiding
			// the toolbar.
			moveAllowed = false;

			switch (e.getAction())
			{
				case MotionEvent.ACTION_DOWN:

					dragOffsetX = floatToolbar.getX() - e.getRawX();
					dragOffsetY = floatToolbar.getY() - e.getRawY();
					break;


				case MotionEvent.ACTION_MOVE:

					// A zero-duration animate() moves the toolbar straight to the finger's
					// position on each move event.
					floatToolbar.animate()
								.x(e.getRawX() + dragOffsetX)
								.y(e.getRawY() + dragOffsetY)
								.setDuration(0)
								.start();
					break;


				case MotionEvent.ACTION_UP:

					int toolbarLeft = (int) floatToolbar.getX();
					int toolbarTop = (int) floatToolbar.getY();

					saveFloatToolbarPosition(toolbarLeft, toolbarTop);
					break;


				// Other actions, such as cancel, are not consumed, so the default handling still
				// sees them.
				default: return false;
			}

			return true; // Break off event handling here (return true)
		});


		// The button tint starts as the saved text color, or textPrimary when none has been saved.
		final int defaultColor = ContextCompat.getColor(requireContext(), R.color.textPrimary);
		int color = PreferenceManager.getDefaultSharedPreferences(requireContext())
										.getInt("linesTextColor", defaultColor);

		textColorButton.setColorFilter(color);

		textColorButton.setOnClickListener(v -> {

			// The current color is re-read on each click, so the picker opens on the last chosen
			// color rather than the one present when setupButtons ran.
			int currentColor = PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("linesTextColor", ContextCompat.getColor(requireContext(), R.color.textPrimary));

			ColorPickerDialog colorDialog = new ColorPickerDialog(requireActivity(), currentColor, true,
					defaultColor, false,
					newColor -> {

						// The new color is applied at once and saved under "linesTextColor", the
						// same key onResume reads.
						linesText.setTextColor(newColor);
						PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("linesTextColor", newColor).apply();

						textColorButton.setColorFilter(newColor);
					});

			colorDialog.show();

			toggleFloatToolbar();
		});
	}


	// ----------------------------------------------------------------------
	// private inner static classes
	// ----------------------------------------------------------------------
	private static class LoadTask extends BackgroundTask<Void, Void, Spannable>
	{
		/**
		 * Set by doInBackground when anything fails; onPostExecute reads it to choose between
		 * showing the text and the error toast.
		 */
		private Exception error = null;

		/**
		 * Weak references let the activity and fragment be collected while a load is running;
		 * every callback checks get() for null.
		 */
		private final WeakReference<MainActivity> activityRef;
		private final WeakReference<LinesFragment> fragmentRef;

		private final long nameId;
		private final String query;

		/**
		 * Copies of the fragment's settings taken when the task is created, so later changes to
		 * the fragment fields do not affect this load.
		 */
		private final boolean exactMatch, showNumeration, addBookmark;


		// ----------------------------------------------------------------------
		LoadTask(MainActivity activity, LinesFragment fragment, final long nameId, final String query,
				 final boolean exactMatch, final boolean showNumeration, final boolean addBookmark)
        {
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
			this.nameId = nameId;
			this.query = query;
			this.exactMatch = exactMatch;
			this.showNumeration = showNumeration;
			this.addBookmark = addBookmark;
		}


		// ----------------------------------------------------------------------
		@Override
		protected Spannable doInBackground(Void... params)
		{
			Spannable result = null;

			try
			{
                MainActivity activity = activityRef.get();

				// Throwing here routes a missing activity into the catch below, so the result
				// stays null and error is set.
				if (activity == null) throw new RuntimeException("doInBackground, activity is null!");

				PoemDatabaseHelper pdb = new PoemDatabaseHelper(activity.getApplicationContext());
				NoteDatabase ndb = new NoteDatabase(activity.getApplicationContext());

				try
				{
					// The text is fetched first; the other lookups are written straight into the
					// fragment's fields, and the next and previous ids depend on the titleId
					// fetched just before them.
					result = pdb.getPoemText(nameId, query, exactMatch, showNumeration);

					LinesFragment fragment = fragmentRef.get();

					if (fragment == null) throw new RuntimeException("doInBackground, fragment is null!");

					fragment.titleId = pdb.getTitleIdForName(nameId);
					fragment.title = pdb.getTitlePath(nameId);
					fragment.poetId = pdb.getPoetIdForName(nameId);

					fragment.nextNameId = pdb.getNextNameId(fragment.titleId, nameId);
					fragment.prevNameId = pdb.getPrevNameId(fragment.titleId, nameId);

					fragment.favoriteId = ndb.getFavoriteId(fragment.poetId, nameId);
					fragment.noteId = ndb.getNoteId(fragment.nameId);
				}
				finally
				{
					// Both databases are closed whether or not a lookup throws.
					ndb.close();
					pdb.close();
				}
			}
			catch (Exception e)
			{
				error = e;
			}

			return result;
		}


		// ----------------------------------------------------------------------
		@Override
		protected void onPostExecute(final Spannable result)
        {
			final MainActivity activity = activityRef.get();

			if (error == null)
			{
				final LinesFragment fragment = fragmentRef.get();

				// When the fragment is gone or its view is not ready, nothing is posted, but the
				// loading indicator is still hidden below.
				if (fragment != null && fragment.isViewReady()) new Handler(Looper.getMainLooper()).post(() -> {

					if (!fragment.isViewReady())
					{
						MainActivity.showToast(activity, R.string.msg_data_fetch_error);

						return;
					}

					// Re-enables the toolbar that onPreExecute or slideToNeighbor disabled.
					setEnabledRecursive(fragment.toolbarBar, true);

					try
					{
						fragment.linesText.setText(result, TextView.BufferType.SPANNABLE);
					}
					catch (Exception e)
					{
					}

					activity.showTitleText(fragment.title, 1);

					// ------------------------------
					fragment.nextButton.setEnabled(fragment.nextNameId > 0);
					// Ids of zero or less mean there is no neighbour, so the button is disabled
					// and tinted with disabledColor.
					fragment.nextButton.setColorFilter(fragment.nextNameId > 0 ?
							ContextCompat.getColor(activity, R.color.enabledColor) :
							ContextCompat.getColor(activity, R.color.disabledColor));

					fragment.prevButton.setEnabled(fragment.prevNameId > 0);
					fragment.prevButton.setColorFilter(fragment.prevNameId > 0 ?
							ContextCompat.getColor(activity, R.color.enabledColor) :
							ContextCompat.getColor(activity, R.color.disabledColor));

					// ------------------------------
					fragment.starButton.setImageResource(fragment.favoriteId > 0 ?
							R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);

					fragment.noteButton.setImageResource(fragment.noteId > 0 ?
							R.drawable.ic_note_on : R.drawable.ic_note_off);


					// Only the first line of a multi-line query is searched for, since
					// scrollToLine matches one displayed line at a time.
					if (fragment.gotoQuery)
					{
						String query = fragment.query;

						if (query != null)
						{
							if (query.contains("\n"))
							{
								query = query.substring(0, query.indexOf("\n"));
							}

							fragment.scrollToLine(fragment.linesText, query);
						}
					}

					// ------------------------------
					if (addBookmark)
					{
						// Stores this entry as the bookmark under "lastNameId" and then plays the
						// bookmark icon animation.
						PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
								.edit()
								.putLong("lastNameId", fragment.nameId)
								.apply();

						fragment.playBookmarkAnimation();
					}
				});


                if (activity != null) MainActivity.showLoading(activity, false, "");
			}
			else
			{
                if (activity != null)
                {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                }
			}
		}


		// ----------------------------------------------------------------------
		@Override
		protected void onCancelled()
		{
			// Hides the loading indicator that onPreExecute showed when the task is cancelled.
			MainActivity activity = activityRef.get();

			super.onCancelled();

			if (activity != null) MainActivity.showLoading(activity, false, "");
		}


		// ----------------------------------------------------------------------
		@Override
		protected void onPreExecute()
		{
			MainActivity activity = activityRef.get();

			super.onPreExecute();

			// Without a live activity or a ready fragment view, the task cancels itself before
			// doing any work.
			if (activity != null) MainActivity.showLoading(activity, true, "");
			else cancel(true);

			// ------------------------------
			final LinesFragment fragment = fragmentRef.get();

			// The toolbar stays disabled and dimmed until onPostExecute re-enables it.
			if (fragment != null && fragment.isViewReady()) setEnabledRecursive(fragment.toolbarBar, false);
			else cancel(true);
		}
	}


	// ----------------------------------------------------------------------
	// private static final inner classes
    // ----------------------------------------------------------------------
	static final class ActionModeCallback extends EmptyActionModeCallback
	{
		/**
		 * Returning true lets the selection mode start, so text can still be selected.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return true;
		}


		/**
		 * Clears every item so the selection mode shows no action menu; copying and sharing go
		 * through this fragment's own buttons.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			menu.clear();

			return true;
		}
	}


	// ----------------------------------------------------------------------
	// private final variables
	// ----------------------------------------------------------------------
	private final ActionMode.Callback actionModeCallback = new ActionModeCallback();


	// ----------------------------------------------------------------------
	// private member variables
    // ----------------------------------------------------------------------
	private FragmentNavigator host;

    // ----------------------------------------------------------------------
	// private methods
    // ----------------------------------------------------------------------
	private void playBookmarkAnimation()
	{
		if (!isViewReady()) return;

		// The fade-in and the vertical grow run together over mediumAnimTime; alpha2 shares the
		// AnimatorSet but waits 3 × longAnimTime before fading back to zero.
		ValueAnimator alpha = ObjectAnimator.ofFloat(bookmarkImage, ImageView.ALPHA, 0F, 1F);
		alpha.setDuration(MainActivity.mediumAnimTime);
		alpha.setEvaluator(new FloatEvaluator());

		ValueAnimator scaleY = ObjectAnimator.ofFloat(bookmarkImage, ImageView.SCALE_Y, 0F, 1F);
		scaleY.setDuration(MainActivity.mediumAnimTime);
		scaleY.setEvaluator(new FloatEvaluator());

		ValueAnimator alpha2 = ObjectAnimator.ofFloat(bookmarkImage, ImageView.ALPHA, 1F, 0F);
		alpha2.setDuration(MainActivity.mediumAnimTime);
		alpha2.setEvaluator(new FloatEvaluator());
		alpha2.setStartDelay(3L * MainActivity.longAnimTime);

		// Stops any previous run so repeated bookmarks start from the same point.
		bookmarkImage.clearAnimation();

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(alpha, scaleY, alpha2);
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

		// A Y pivot of 0 makes the scale grow down from the top edge.
		bookmarkImage.setPivotY(0);

		animatorSet.start();
	}


	// ----------------------------------------------------------------------
	private void showImageDialog()
	{
		// Explains the image creator and opens it on "yes"; loadData only calls this when the
		// floating-toolbar info sheet is not shown.
		if (getContext() == null || !isViewReady()) return;

		ImageView imageView = new ImageView(getContext());
		imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.textPrimary));
		imageView.setImageResource(R.drawable.ic_image_create);
		imageView.setPadding(20, 20, 20, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle(R.string.image);
		builder.setMessage(R.string.msg_lines_image_info);
		builder.setPositiveButton(R.string.msg_yes, (dialog, which) -> {

			MainActivity.openImageCreator((StateTrackingActivity) requireActivity());
			dialog.dismiss();
		});
		builder.setView(imageView);
		builder.show();
	}


	// ----------------------------------------------------------------------
	private void showFloatToolbarSheet()
	{
		// Shows the floating toolbar first so captureView below can take a picture of it for the
		// sheet.
		toggleFloatToolbar();

		if (!isViewReady()) return;

		Bitmap bitmap = null;

		if (floatToolbar != null)
			bitmap =  AppUtils.captureView(floatToolbar, Color.TRANSPARENT);

		if (getActivity() == null ) return;

		BottomSheetDialog modal = new BottomSheetDialog(getActivity());

		View layout = getActivity().getLayoutInflater().inflate(R.layout.sheet_float_toolbar, null);
		modal.setContentView(layout);

		ImageView view = layout.findViewById(R.id.iv_sft_Image);

		// Without a captured bitmap the image slot is removed rather than left empty.
		if (bitmap != null) view.setImageBitmap(bitmap);
		else view.setVisibility(View.GONE);

		TextView ok = layout.findViewById(R.id.tv_sft_Info);
		ok.setOnClickListener(v -> modal.dismiss());

		TextView settings = layout.findViewById(R.id.tv_sft_Settings);
		settings.setOnClickListener(v -> {

			Intent intent = new Intent(getContext(), SettingsActivity.class);
			// Tells SettingsActivity which section to open, here the floating-toolbar settings.
			intent.putExtra("GOTO", R.id.ll_sa_FloatToolbar);
			startActivity(intent);

			modal.dismiss();
		});

		CheckBox cb = layout.findViewById(R.id.cb_sft_DontShow);
		// Checking the box stores false under "floatToolbarInfo", which loadData reads to stop
		// showing this sheet.
		cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Set if the reader should still see this info screen or not...
			// Save to shared pref
			PreferenceManager.getDefaultSharedPreferences(requireContext())
										 .edit()
										 .putBoolean("floatToolbarInfo", !isChecked)
										 .apply();

			modal.dismiss();
		});

		/* Dialog behavior */
		modal.setDismissWithAnimation(true);
		modal.show();
	}


	// ----------------------------------------------------------------------
	private void slideToNeighbor(final int moveSgn)
	{
		// Positive moveSgn slides the text off to the right and loads the next entry; zero or
		// negative slides it left and loads the previous one.
		ObjectAnimator translation = ObjectAnimator.ofFloat(linesText, ImageView.TRANSLATION_X,
				moveSgn <= 0 ? -linesText.getWidth() : linesText.getWidth());
		translation.setDuration(MainActivity.mediumAnimTime);
		translation.setInterpolator(new AccelerateInterpolator());

		translation.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);

				if (!isViewReady()) return;

				// Once the text is off screen it is hidden, moved back to zero offset and cleared,
				// so the new text fades in at its normal place.
				linesText.setAlpha(0F);
				linesText.setTranslationX(0F);
				linesText.setText("");

				nameId = (moveSgn > 0) ? nextNameId : prevNameId;
				// A non-silent load, so the info sheet or image dialog may be shown again after
				// moving.
				loadData(false);

				linesText.animate().alpha(1F).setDuration(MainActivity.shortAnimTime).start();
			}
		});

		// Disabling the toolbar before the slide stops a second move during the animation; the new
		// load's onPostExecute enables it again.
		setEnabledRecursive(toolbarBar, false);

		linesText.clearAnimation();
		translation.start();
	}


	// ----------------------------------------------------------------------
	private void scrollToLine(TextView tv, final String query)
	{
		// Nothing to search when the text is blank; the view must sit directly inside a
		// ScrollView, because that parent is what gets scrolled.
		if (tv.getText().toString().trim().isEmpty()) return;

		if (!(tv.getParent() instanceof ScrollView)) return;

		// Collects each displayed, wrapped line, so a long line spread over three rows gives three
		// entries.
		String[] currentLine = new String[tv.getLineCount()];

		for (int i = 0; i < tv.getLineCount(); i++)
		{
			int start = tv.getLayout().getLineStart(i);
			int end = tv.getLayout().getLineEnd(i);

			currentLine[i] = tv.getText().subSequence(start, end).toString();
		}

		for (int i = 0; i < tv.getLineCount(); i++)
		{
			if (matchesLine(currentLine[i], query))
			{
				final int finalI = i;

				((ScrollView) tv.getParent())
						.post(() -> ((ScrollView) tv.getParent()).smoothScrollTo(0, finalI * tv.getLineHeight()));

				break;
			}
		}
	}


	// ----------------------------------------------------------------------
	private boolean matchesLine(String currentLine, String query)
	{
		boolean found = false;

		try
		{
			// Uses the same pattern the database search builds, with the fragment's exactMatch,
			// ignoring case also for non-ASCII letters.
			Pattern pattern = Pattern.compile(
					PoemDatabaseHelper.buildSearchPattern(query, exactMatch),
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

			Matcher matcher = pattern.matcher(currentLine);

			found = matcher.find();
		}
		catch (PatternSyntaxException | IndexOutOfBoundsException | IllegalStateException e)
		{
		}

		return found;
	}


	// ----------------------------------------------------------------------
	private void toggleToolbar(final boolean animated)
	{
		// The animated path fades the text out, slides the bar and rotates the replace button, and
		// only then changes the real layout; the plain path changes the layout at once.
		if (animated)
		{
			if (!isViewReady()) return;

			final TranslateAnimation slideAnim;
			final ObjectAnimator rotationAnim;

			if (toolbarMode == 2)
			{
				// Moving to the bottom: the bar slides down by the lines layout's height while the
				// replace button turns to 180 degrees.
				slideAnim = new TranslateAnimation(0F, 0F, 0F, linesLayout.getHeight());
				slideAnim.setInterpolator(new AccelerateInterpolator(2F));

				rotationAnim = ObjectAnimator.ofFloat(replaceButton, ImageButton.ROTATION, 0F, 180F);
				rotationAnim.setInterpolator(new AccelerateInterpolator(2F));
			}
			else
			{
				// Moving to the top: the bar sits at the bottom, so topBar height minus layout
				// height is negative and slides it up, and the button turns back to 0 degrees.
				slideAnim = new TranslateAnimation(0F, 0F, 0F, topBar.getHeight() - linesLayout.getHeight());
				slideAnim.setInterpolator(new DecelerateInterpolator(2F));

				rotationAnim = ObjectAnimator.ofFloat(replaceButton, ImageButton.ROTATION, 180F, 0F);
				rotationAnim.setInterpolator(new DecelerateInterpolator(2F));
			}

			slideAnim.setDuration(MainActivity.longAnimTime);
			rotationAnim.setDuration(MainActivity.longAnimTime);

			ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(linesScroll, ScrollViewNebesht.ALPHA, 1F, 0F);
			alphaAnim.setDuration(MainActivity.shortAnimTime);

			// The slide starts only after the fade-out ends, so the listener attached below is
			// already in place when the slide runs.
			alphaAnim.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					if (!isViewReady()) return;

					topBar.startAnimation(slideAnim);
					rotationAnim.start();
				}
			});

			alphaAnim.start();

			slideAnim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{

				}


				@Override
				public void onAnimationEnd(Animation animation)
				{
					if (!isViewReady()) return;

					// The layout rules are changed at the end of the slide, so the bar's real
					// position matches where the animation left it; then the text fades back in.
					applyToolbarLayout();

					ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(linesScroll, ScrollViewNebesht.ALPHA, 0F, 1F);
					alphaAnim.setDuration(MainActivity.shortAnimTime);
					alphaAnim.start();
				}


				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});
		}
		else
		{
			applyToolbarLayout();
		}
	}


	// ----------------------------------------------------------------------
	private void toggleFloatToolbar()
	{
		// When the toolbar is visible it is hidden, and its place is saved first; when it is
		// hidden it is shown, unless the setting has turned it off.
		if (!isViewReady()) return;

		if (floatToolbar.getVisibility() == View.VISIBLE)
		{
			int toolbarLeft = (int) floatToolbar.getX();
			int toolbarTop = (int) floatToolbar.getY();

			saveFloatToolbarPosition(toolbarLeft, toolbarTop);

			floatToolbar.setVisibility(View.INVISIBLE);
		}
		else
		{
			if (!floatEnabled) return;

			lastTapTime = System.currentTimeMillis();

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext());

			// -1 means no saved position. The default top is 10 px below topBar, and the default
			// left centres the toolbar under topBar: 1080 px wide with a 600 px toolbar gives
			// (1080 - 600) / 2 = 240.
			int toolbarLeft = settings.getInt("floatToolbarLeft", -1);
			int toolbarTop = settings.getInt("floatToolbarTop", -1);
			boolean moveState = settings.getBoolean("floatToolbarCanMove", true);

			if (toolbarTop == -1) toolbarTop = topBar.getHeight() + 10;
			if (toolbarLeft == -1)
				toolbarLeft = (topBar.getWidth() - floatToolbar.getWidth()) / 2;

			// -------------------------
			moveButton.setColorFilter(moveState ? 0 : Color.GRAY);
			moveButton.setEnabled(moveState);

			// -------------------------
			floatToolbar.setX(toolbarLeft);
			floatToolbar.setY(toolbarTop);
			floatToolbar.setVisibility(View.VISIBLE);

			if (autoHideDelay > -1)
			{
				// Auto-hide saves the position and hides the toolbar, unless the move button was
				// touched since it was shown; in both cases moveAllowed is reset for the next
				// time.
				floatToolbar.postDelayed(() -> {

					if (moveAllowed)
					{
						if (!isViewReady()) return;

						int toolbarLeft1 = (int) floatToolbar.getX();
						int toolbarTop1 = (int) floatToolbar.getY();

						saveFloatToolbarPosition(toolbarLeft1, toolbarTop1);

						floatToolbar.setVisibility(View.INVISIBLE);
					}

					moveAllowed = true;
				}, autoHideDelay);
			}
		}
	}


	// ----------------------------------------------------------------------
	private void applyToolbarLayout()
	{
		// Places topBar at the bottom with the scroll view above it (mode 2) or at the top with
		// the scroll view below (mode 1); any other value leaves the layout unchanged.
		if (toolbarMode == 2)
		{
			RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			topBar.setLayoutParams(toolbarParams);


			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			scrollParams.addRule(RelativeLayout.ABOVE, topBar.getId());
			linesScroll.setLayoutParams(scrollParams);

			replaceButton.setRotation(180F);
		}
		else if (toolbarMode == 1)
		{
			RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topBar.setLayoutParams(toolbarParams);


			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			scrollParams.addRule(RelativeLayout.BELOW, topBar.getId());
			linesScroll.setLayoutParams(scrollParams);

			replaceButton.setRotation(0F);
		}
	}


	// ----------------------------------------------------------------------
	private void cancelLoad()
	{
		// Cancelling the task also hides the loading indicator here, in case the task's own cancel
		// callback does not run.
		if (loadTask != null) loadTask.cancel(true);

		MainActivity.showLoading((AppCompatActivity) requireActivity(), false,"");
	}


	// ----------------------------------------------------------------------
	private void loadData(boolean silent)
	{
		// Any running load is cancelled first, so only the newest task updates the views.
		cancelLoad();

		if (!isViewReady()) return;

		// The task copies nameId, query and the flags as they are now, so change these before
		// calling.
		loadTask = new LoadTask((MainActivity) requireActivity(), this, nameId, query, exactMatch, showNumeration, addBookmark);
        loadTask.execute();

		if (silent) return;

		// Non-silent loads show at most one prompt: the floating-toolbar info sheet while
		// "floatToolbarInfo" is true, or else the image creator dialog until "imageCreatorSeen" is
		// set.
		boolean showToolbarInfo = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("floatToolbarInfo", true);
		if (showToolbarInfo)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> {

				if (!isViewReady()) return;

				showFloatToolbarSheet();

			}, MainActivity.shortAnimTime);
		}

		boolean seen = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("imageCreatorSeen", false);
		if (!seen && !showToolbarInfo)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isViewReady()) return;
                showImageDialog();
            }, MainActivity.shortAnimTime);
		}
	}


	// ----------------------------------------------------------------------
	private static String selectedText(TextView view)
	{
		// Returns the selected substring, or "" when there is no selection; a start after the end
		// throws inside substring and also gives "".
		String result = "";

		if (view != null && view.getText() != null) try
		{
			if (view.getSelectionStart() != -1 && view.getSelectionEnd() != -1)

				result = view.getText().toString()
						.substring(view.getSelectionStart(), view.getSelectionEnd());
		}
		catch (StringIndexOutOfBoundsException ignore)
		{
		}

		return result;
	}


	// ----------------------------------------------------------------------
	private static String selectedOrAllText(TextView view)
	{
		String result = "";

		if (view != null && view.getText() != null) try
		{
			if (view.getSelectionStart() != -1 && view.getSelectionEnd() != -1)

				result = view.getText().toString()
						.substring(view.getSelectionStart(), view.getSelectionEnd());

			// An empty selection, or none, falls back to the whole text, and so does an invalid
			// range in the catch below.
			if (result.isEmpty()) result = view.getText().toString();
		}
		catch (StringIndexOutOfBoundsException e)
		{
			result = view.getText().toString();
		}

		return result;
	}


	// ----------------------------------------------------------------------
	private static void setEnabledRecursive(View view, final boolean enabled)
	{
		if (view == null) return;

		view.setEnabled(enabled);
		// Disabled views are drawn at half opacity, and the change is applied to every descendant
		// of a ViewGroup.
		view.setAlpha(enabled ? 1F : 0.5F);

		if (view instanceof ViewGroup)

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				setEnabledRecursive(((ViewGroup) view).getChildAt(i), enabled);
	}


	// ----------------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------------
	public static Bundle createArguments(final long nameId, final String query, final boolean gotoQuery, final boolean exactMatch, final boolean addBookmark)
	{
		// These keys must match the ones onCreate reads.
		Bundle bundle = new Bundle();

		bundle.putLong("ARG_NAME_ID", nameId);
		bundle.putString("ARG_QUERY", query);
		bundle.putBoolean("ARG_GOTO_QUERY", gotoQuery);
		bundle.putBoolean("ARG_EXACT", exactMatch);
		bundle.putBoolean("ARG_ADD_BOOKMARK", addBookmark);

		return bundle;
	}


	// ----------------------------------------------------------------------
	public static LinesFragment newInstance(Bundle args)
    {
		LinesFragment fragment = new LinesFragment();
		fragment.setArguments(args);
		return fragment;
	}


	// ----------------------------------------------------------------------
	// Fragment life cycle methods
	// ----------------------------------------------------------------------
	@Override
	public void onAttach(Context context)
    {
		super.onAttach(context);

		// host is only set when the context implements FragmentNavigator; the note button uses it
		// to open NoteFragment.
		if (context instanceof FragmentNavigator) host = (FragmentNavigator) context;
	}


	// ----------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The state name is set before super.onCreate runs.
		setState("LinesFragment");

		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			nameId = getArguments().getLong("ARG_NAME_ID");

			query = getArguments().getString("ARG_QUERY");
			gotoQuery = getArguments().getBoolean("ARG_GOTO_QUERY");
			exactMatch = getArguments().getBoolean("ARG_EXACT");

			addBookmark = getArguments().getBoolean("ARG_ADD_BOOKMARK");

			// Until the first load finishes the neighbours are unknown; -1 fails the > 0 test, so
			// next and previous stay disabled.
			nextNameId = -1;
			prevNameId = -1;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext());
		// Toolbar side saved by the replace button; applied without animation in onViewCreated.
		toolbarMode = settings.getInt("linesToolbar", 1);
	}


	// ----------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// The title path is read at once, on the main thread, so the activity title shows before
		// the background load ends.
		final PoemDatabaseHelper pdb = new PoemDatabaseHelper(requireContext());
		title = pdb.getTitlePath(nameId);
		pdb.close();

		((MainActivity) requireActivity()).showTitleText(title, 1);

		return inflater.inflate(R.layout.fragment_lines, container, false);
	}


	// ----------------------------------------------------------------------
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		linesLayout = view.findViewById(R.id.rl_fl_Lines);
		topBar = view.findViewById(R.id.rl_fl_TopBar);
		toolbarBar = view.findViewById(R.id.ll_fl_Toolbar);
		// The toolbar stays disabled until the first load finishes.
		setEnabledRecursive(toolbarBar, false);

		// ------------------------------
		nextButton = view.findViewById(R.id.ib_fl_Next);
		nextButton.setOnClickListener(v -> slideToNeighbor(1));

		prevButton = view.findViewById(R.id.ib_fl_Prev);
		prevButton.setOnClickListener(v -> slideToNeighbor(-1));

		// ------------------------------
		ImageButton copyButton = view.findViewById(R.id.ib_fl_Copy);
		copyButton.setOnClickListener(v -> MainActivity.copyToClipboard((StateTrackingActivity) requireActivity(), selectedOrAllText(linesText)));


		ImageButton shareButton = view.findViewById(R.id.ib_fl_Share);
		shareButton.setOnClickListener(v -> ((MainActivity) requireActivity()).shareText(title, selectedOrAllText(linesText)));


		ImageButton imageButton = view.findViewById(R.id.ib_fl_Image);
		imageButton.setOnClickListener(v -> {

			Intent intent = new Intent(requireActivity(), ImageActivity.class);
			intent.putExtra("ARG_NAME_ID", nameId);
			// Only the selected text is passed, so no selection sends an empty string.
			intent.putExtra("ARG_TEXT", selectedText(linesText));

			startActivity(intent);
		});


		starButton = view.findViewById(R.id.ib_fl_Star);
		starButton.setOnClickListener(v -> {

			// Removing a favorite asks for confirmation first; adding one happens at once.
			if (favoriteId > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
				builder.setTitle(R.string.msg_warning);
				builder.setMessage(R.string.msg_star_remove);
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
				builder.setPositiveButton(R.string.msg_yes, (dialog, which) -> {

					NoteDatabase ndb = new NoteDatabase(getContext());
					ndb.deleteFavorite(favoriteId);
					ndb.close();

					favoriteId = 0;

					starButton.setImageResource(R.drawable.ic_favorite_off);

					dialog.dismiss();
				});
				builder.show();
			}
			else
			{
				NoteDatabase ndb = new NoteDatabase(getContext());

				// The title path is split at its last " > ": "Poet > Book > Poem" gives "Poet >
				// Book" and "Poem".
				favoriteId = ndb.addFavorite(poetId, nameId,
						title.substring(0, title.lastIndexOf(" > ")),
						title.substring(title.lastIndexOf(" > ") + 3));

				ndb.close();

				starButton.setImageResource(R.drawable.ic_favorite_on);

				AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_star_added,
						Snackbar.LENGTH_LONG);
			}
		});


		noteButton = view.findViewById(R.id.ib_fl_Note);
		noteButton.setOnClickListener(v -> {

			// An existing note is opened by noteId; otherwise, after confirmation, a new note is
			// started for this entry's nameId.
			if (noteId > 0)
			{
				host.navigateTo("AP_GOTO_NOTE", null, NoteFragment.createArguments(noteId, 0));
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
				builder.setMessage(R.string.msg_note_create);
				builder.setCancelable(false);
				builder.setNegativeButton(R.string.msg_no, (dialog, which) -> dialog.dismiss());
				builder.setPositiveButton(R.string.msg_yes, (dialog, which) -> {

					dialog.dismiss();

					host.navigateTo("AP_GOTO_NOTE", null, NoteFragment.createArguments(0, nameId));
				});
				builder.show();
			}
		});


		bookmarkImage = view.findViewById(R.id.iv_fl_Bookmark);
		bookmarkImage.setAlpha(0F);

		replaceButton = view.findViewById(R.id.ib_fl_Replace);
		replaceButton.setOnClickListener(v -> {

			// Flips between top (1) and bottom (2), animates the move and saves the choice for
			// later visits.
			toolbarMode = toolbarMode == 1 ? 2 : 1;
			toggleToolbar(true);

			PreferenceManager.getDefaultSharedPreferences(requireContext())
						 .edit()
						 .putInt("linesToolbar", toolbarMode)
						 .apply();
		});

		// ------------------------------
		linesScroll = view.findViewById(R.id.sv_fl_Lines);

		linesText = view.findViewById(R.id.tv_fl_Lines);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			linesText.setTextClassifier(TextClassifier.NO_OP);

		// A placeholder shown until LoadTask sets the text; SPANNABLE keeps the buffer castable to
		// Spannable for search.
		linesText.setText(R.string.msg_lines_loading, TextView.BufferType.SPANNABLE);

		linesText.setCustomSelectionActionModeCallback(actionModeCallback);

		// Avoid padding added to fixed line height of TextView on API 28+
		if (Build.VERSION.SDK_INT >= 28) linesText.setFallbackLineSpacing(false);

		// ------------------------------
		linesText.setSelectionChangeListener(new TextViewNebesht.SelectionChangeListener()
		{
			// The lookup buttons are only active while text is selected.
			@Override
			public void onSelectionMade()
			{
				meanButton.setAlpha(1F);
				meanButton.setEnabled(true);

				webSearchButton.setAlpha(1F);
				webSearchButton.setEnabled(true);
			}


			@Override
			public void onSelectionCleared()
			{
				meanButton.setAlpha(0.5F);
				meanButton.setEnabled(false);

				webSearchButton.setAlpha(0.5F);
				webSearchButton.setEnabled(false);
			}
		});

		// Returning false lets the long press go on to start text selection after the toolbar is
		// shown.
		linesText.setOnLongClickListener(v -> {

			if (!floatToolbar.isShown()) toggleFloatToolbar();

			return false;
		});

		linesText.setOnClickListener(v -> {

			// A tap within 750 ms of the toolbar being shown is ignored, so the long press that
			// opened it does not also close it.
			if (System.currentTimeMillis() - lastTapTime > 750L)
				toggleFloatToolbar();
		});


		// -----------------------------------------
		floatToolbar = view.findViewById(R.id.fl_fl_ToolbarFloat);

		fullScreenButton = view.findViewById(R.id.ib_ft_FullScreen);
		backButton = view.findViewById(R.id.ib_ft_Back);
		meanButton = view.findViewById(R.id.ib_ft_Mean);
		webSearchButton = view.findViewById(R.id.ib_ft_WebSearch);
		textSizeUpButton = view.findViewById(R.id.ib_ft_TextSizeUp);
		textSizeDownButton = view.findViewById(R.id.ib_ft_TextSizeDown);
		scrollTopButton = view.findViewById(R.id.ib_ft_ScrollTop);
		scrollBottomButton = view.findViewById(R.id.ib_ft_ScrollBottom);
		printButton = view.findViewById(R.id.ib_ft_Print);
		numerationButton = view.findViewById(R.id.ib_ft_Numeration);
		moveButton = view.findViewById(R.id.ib_ft_Move);
		textColorButton = view.findViewById(R.id.ib_ft_TextColor);

		// Must run after all floating-toolbar buttons above are found, since it sets their
		// listeners.
		setupButtons();

		toggleToolbar(false);

		// ------------------------------
		new Handler(Looper.getMainLooper()).postDelayed(() -> {

			if (!isViewReady()) return;

			loadData(false);
		}, MainActivity.longAnimTime);
	}


	// ----------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireContext());

		// ------------------------------
		MainActivity.fontSizeMode = settings.getInt("fontSize", 2);
		int linesColor = settings.getInt("linesTextColor",
				ContextCompat.getColor(requireContext(), R.color.textPrimary));
		float linesLineSpace = settings.getFloat("linesLineSpace", 1.5f);

		// ------------------------------
		floatEnabled = settings.getBoolean("floatToolbarEnable", true);

		boolean autoHide = settings.getBoolean("floatToolbarAutoHide", false);
		// The delay is stored in seconds: the default 4 gives 4000 ms, and turning auto-hide off
		// sets -1.
		autoHideDelay = settings.getInt("floatToolbarAutoHideDelay", 4) * 1000; // 4 seconds default

		if (!autoHide) autoHideDelay = -1;


		// ------------------------------
		showNumeration = settings.getBoolean("linesNumeration", false);


		// ------------------------------
		// if user changed text size setting...
		switch (MainActivity.fontSizeMode)
		{
			// Modes 1 to 3 pick small, medium or large; any other value falls back to medium.
			case 1:
				linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSmall));
				break;

			case 2:
				linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textMedium));
				break;

			case 3:
				linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textLarge));
				break;

			default:
				linesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textMedium));
		}

		// setting text color
		linesText.setTextColor(linesColor);

		// setting text line space
		linesText.setLineSpacing(0F, linesLineSpace);
	}


	// ----------------------------------------------------------------------
	@Override
	public void onDetach()
	{
		super.onDetach();

		host = null;

		cancelLoad();
	}


    // ----------------------------------------------------------------------
    // Implementing methods
    // ----------------------------------------------------------------------
	boolean handleBack()
	{
		// Back first leaves full screen, then hides the floating toolbar; only when neither
		// applies does it cancel loading and return false, so the caller handles the back press.
		if (fullScreen)
		{
			fullScreen = false;
			setFullScreen(false);

			return true;
		}
		else if (floatToolbar.isShown())
		{
			toggleFloatToolbar();

			return true;
		}
		else
		{
			cancelLoad();

			return false;
		}
	}


	// ----------------------------------------------------------------------
	void search(String query)
	{
		// -----------------------------
		if (query.trim().isEmpty()) return;

		// -----------------------------
		if (!linesText.getText().toString().toUpperCase().contains(query.toUpperCase()))
		{
			AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_search_not_found,
					Snackbar.LENGTH_LONG);

			// When nothing matches, any earlier highlight spans are removed so the old marks do
			// not stay.
			Spannable spannable = (Spannable) linesText.getText();

			BackgroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), BackgroundColorSpan.class);

			for (BackgroundColorSpan span : spans)
			{
				spannable.removeSpan(span);
			}

			linesText.setText(spannable, TextView.BufferType.SPANNABLE);
		}
		else
		{
			// When found, the matches are highlighted and the view scrolls to the first displayed
			// line that matches.
			linesText.setText(PoemDatabaseHelper.highlightSearch((Spannable) linesText.getText(), query,
					true, false), TextView.BufferType.SPANNABLE);

			scrollToLine(linesText, query);
		}
	}


	long getNameId()
	{
		return nameId;
	}


	String getTitle()
	{
		return title;
	}


	private void setFullScreen(final boolean value)
    {
		if (!isViewReady()) return;

		// API 30 and newer turns window fitting off or on; older versions use FLAG_FULLSCREEN and
		// also pass the value to setActionBarVisible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			if (value) // means Full Screen needed...
				requireActivity().getWindow().setDecorFitsSystemWindows(false);
			else
				requireActivity().getWindow().setDecorFitsSystemWindows(true);
		}
		else
		{
			WindowManager.LayoutParams attrs = requireActivity().getWindow().getAttributes();

			if (value)
			{
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			}
			else
			{
				attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			requireActivity().getWindow().setAttributes(attrs);
			((MainActivity) requireActivity()).setActionBarVisible(value);
		}

		// topBar is removed while in full screen and shown again when leaving it.
		topBar.setVisibility(value ? View.GONE : View.VISIBLE);
	}


	private void saveFloatToolbarPosition(final int left, final int top)
	{
		if (!isViewReady()) return;

		// The position is stored in pixels under the keys toggleFloatToolbar reads.
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();

		settings.putInt("floatToolbarLeft", left);
		settings.putInt("floatToolbarTop", top);

		settings.apply();
	}


	// ----------------------------------------------------------------------

}
