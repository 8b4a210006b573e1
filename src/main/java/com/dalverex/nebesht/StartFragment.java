/*
 * Builds the home screen: menu buttons that each lead to another screen through the activity's
 * FragmentNavigator, a button that reopens the last poem read, star and note counts that appear
 * after a delay, and an entrance animation that runs once. onCreateView inflates the layout, hides
 * buttons that depend on the flavor and stores the button views in fields. onViewCreated then
 * attaches click listeners to those fields, so the two must run in that order. Most buttons first
 * run DbVerifyTask and navigate only when it reports "DC_VERIFY_OK"; the poets button also calls
 * verifyDatabase, which caches its result in shared preferences. The scroll offset is saved in
 * onPause and restored once the view state has been restored.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.DbVerifyTask;
import com.dalverex.nebesht.database.NoteDatabase;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.ui.AppUtils;

public class StartFragment extends StateTrackingFragment {
  /**
   * The field outlives the view while the fragment instance is kept, for example on the back
   * stack, so a rebuilt view can be scrolled back to this offset.
   */
  private int scrollY = 0;
  private ScrollView scrollView;
  private LinearLayout poetsButton;
  private LinearLayout searchButton;
  private LinearLayout starsButton;
  private TextView starCountView;
  private LinearLayout notesButton;
  private TextView noteCountView;
  private LinearLayout omenButton;
  private LinearLayout bioButton;
  private LinearLayout poesyButton;
  private LinearLayout dailyPoemButton;
  private FragmentNavigator navigator;

  public static StartFragment newInstance() {
    return new StartFragment();
  }

  /**
   * Returns true at once when an earlier run stored a successful result under "dbVerify".
   * Otherwise verifyData runs on the calling thread and its outcome is stored, true or false, so a
   * failed check runs again on the next call. Even a successful check returns false when the
   * fragment has lost its view or its activity, which keeps the caller from navigating.
   */
  private boolean verifyDatabase() {
    if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("dbVerify", false))
      return true;
    PoemDatabaseHelper db = new PoemDatabaseHelper(requireContext());
    String verifyResult = db.verifyData();
    db.close();
    boolean verified = verifyResult.equalsIgnoreCase("VERIFY_OK");
    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("dbVerify", verified).apply();

    if (!(isViewReady() && isAdded() && getActivity() != null))
    	return false;
    // The dialog cannot be closed by Back or by touching outside it; the user either copies the
    // raw verification text to the clipboard or finishes the activity.
    if (!verified) {
      AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
      builder.setTitle(R.string.msg_db_verify_cap);
      builder.setMessage(getString(R.string.msg_db_verify));
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.msg_db_verify_copy, (dialog, which) -> MainActivity.copyToClipboard((StateTrackingActivity) requireActivity(), verifyResult));
      builder.setNeutralButton(R.string.mnu_exit, (dialog, which) -> requireActivity().finish());
      builder.show();
    }
    return verified;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Example: with showLastLine unset (default true) and lastNameId 57 the restore button is
    // shown; with the default -1, or any id of 0 or less, it is gone.
    boolean showRestore = PreferenceManager.getDefaultSharedPreferences(requireContext())
        .getBoolean("showLastLine", true);
    long restoreNameId = PreferenceManager.getDefaultSharedPreferences(requireContext())
        .getLong("lastNameId", -1);
    view.findViewById(R.id.ib_fs_Restore).setVisibility((showRestore && restoreNameId > 0) ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.ib_fs_Restore).setOnClickListener(v -> navigator.navigateTo("AP_GOTO_LINES", null,
			LinesFragment.createArguments(restoreNameId, "", false, false, false)));
    poetsButton.setOnClickListener(v -> {
        // A click can arrive after the view is gone, so each handler, and each DbVerifyTask
        // callback, checks isViewReady again before it touches the UI or navigates.
        if (!isViewReady()) return;
        if (!verifyDatabase()) return;
        if (Nebesht.isNotNebesht()) {
          // The root title and whether it has children are read before the verify task starts, so
          // the callback only chooses the target: the title tree when children exist, otherwise
          // the names list for that root.
          final PoemDatabaseHelper phdb = new PoemDatabaseHelper(getContext());
          final long rootTitleId = phdb.getRootTitleId();
          final boolean hasChild = phdb.hasChildTitles(rootTitleId);
          phdb.close();
          new DbVerifyTask.Task((StateTrackingActivity) requireActivity(), result -> {
						if (!isViewReady()) return;
						if (result.equalsIgnoreCase("DC_VERIFY_OK")) {
							if (hasChild)
								navigator.navigateTo("AP_GOTO_TITLES", null,
										TitlesFragment.createArgs(rootTitleId, "FRAG_TAG_POETS"));
							else {
								navigator.navigateTo("AP_GOTO_NAMES", null,
										NamesFragment.createArguments(rootTitleId, ""));
							}
						}
          }).execute();
        }
        else {
          new DbVerifyTask.Task((StateTrackingActivity) requireActivity(), result -> {
						if (!isViewReady()) return;
						if (result.equalsIgnoreCase("DC_VERIFY_OK"))
							navigator.navigateTo("AP_GOTO_POETS", null, null);
          }).execute();
        }
			});

    searchButton.setOnClickListener(v -> {
        if (!isViewReady()) return;
				new DbVerifyTask.Task((StateTrackingActivity) requireActivity(), result -> {
					if (!isViewReady()) return;
					if (result.equalsIgnoreCase("DC_VERIFY_OK")) {
						navigator.navigateTo("AP_GOTO_SEARCH", null, SearchFragment.createArguments(""));
					}
				}).execute();
    });

    // The stars and notes buttons navigate directly without any database verification, passing -1
    // and an empty name to both lists.
    starsButton.setOnClickListener(v -> navigator.navigateTo("AP_GOTO_STARS", null, StarsFragment.createArgs(-1, "")));
    notesButton.setOnClickListener(v -> navigator.navigateTo("AP_GOTO_NOTES", null, NotesFragment.createArguments(-1, "")));

    omenButton.setOnClickListener(v -> new DbVerifyTask.Task((StateTrackingActivity) requireActivity(), result -> {
			if (!isViewReady()) return;
			if (result.equalsIgnoreCase("DC_VERIFY_OK")) {
				navigator.navigateTo("AP_GOTO_OMEN", null, null);
			}
    }).execute());

    bioButton.setOnClickListener(v -> new DbVerifyTask.Task((StateTrackingActivity) requireActivity(), result -> {
			if (!isViewReady()) return;
			if (result.equalsIgnoreCase("DC_VERIFY_OK")) {
				// The bio target depends on the flavor: either one bio page titled with the app
				// name, or the bio list with no arguments.
				navigator.navigateTo(Nebesht.isNotNebesht() ? "AP_GOTO_BIO" : "AP_GOTO_BIO_LIST", null
						, Nebesht.isNotNebesht() ? BioFragment.newArgs(-1, getString(R.string.app_name)) : null);
			}
    }).execute());

    poesyButton.setOnClickListener(v -> new DbVerifyTask.Task((StateTrackingActivity) requireActivity(), result -> {
			if (!isViewReady()) return;
			if (result.equalsIgnoreCase("DC_VERIFY_OK")) {
				navigator.navigateTo("AP_GOTO_POESY", null, null);
			}
    }).execute());

    dailyPoemButton.setOnClickListener(v -> new DbVerifyTask.Task((StateTrackingActivity) requireActivity(), result -> {
			if (!isViewReady()) return;
			if (result.equalsIgnoreCase("DC_VERIFY_OK")) {
				navigator.navigateTo("AP_GOTO_DAILY_POEM", null, null);
			}
		}).execute());

		/* Show star count */
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			// Runs longAnimTime*2 after the view is created, and the count query itself runs on
			// the main thread. When showStarCount is off, the count view keeps the visibility set
			// in the layout.
			if (!isViewReady()) return;
			if (!PreferenceManager.getDefaultSharedPreferences(requireContext())
					.getBoolean("showStarCount", true))
				return;

			final NoteDatabase db = new NoteDatabase(getContext());
			int count = db.getStarCount();
			db.close();

			if (isAdded() && getActivity() != null) {
				// Example: 12 stars are shown as "(" + AppUtils.toPersianNumber(12) + ")", while a
				// count of 0 hides the view.
				if (count > 0) {
					starCountView.setText("(".concat(AppUtils.toPersianNumber(count)).concat(")"));
					starCountView.setVisibility(View.VISIBLE);
				} else {
					starCountView.setVisibility(View.GONE);
				}
			}
		}, MainActivity.longAnimTime * 2);
		// Works like the star count but reads showNoteCount and waits longer, longAnimTime*3, so
		// the note count appears after the star count.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (!isViewReady()) return;
			if (!PreferenceManager.getDefaultSharedPreferences(requireContext())
					.getBoolean("showNoteCount", true))
				return;

			final NoteDatabase db = new NoteDatabase(getContext());
			int count = db.getNoteCount();
			db.close();

			if (isAdded() && getActivity() != null) {
				if (count > 0) {
					noteCountView.setText("(".concat(AppUtils.toPersianNumber(count)).concat(")"));
					noteCountView.setVisibility(View.VISIBLE);
				} else {
					noteCountView.setVisibility(View.GONE);
				}
			}
		}, MainActivity.longAnimTime * 3);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Posted so the scroll runs after the restored view is laid out; on the first show scrollY is
    // 0, so the screen starts at the top.
    scrollView.post(() -> {
			if (!isViewReady()) return;
			scrollView.smoothScrollTo(0, scrollY);
    });
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    if (activity instanceof FragmentNavigator) {
      navigator = (FragmentNavigator) activity;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
  	setState("StartFragment");
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  	((MainActivity) requireActivity()).showTitleText(getString(R.string.persian_poems), 2);
    View view = inflater.inflate(R.layout.fragment_start, container, false);
    // Omen and poesy are hidden in other flavors, and the entrance animation below skips the same
    // buttons so their slide indexes stay consecutive.
    view.findViewById(R.id.ll_fs_Omen).setVisibility(Nebesht.isHafezOrNebesht() ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.ll_fs_Poesy).setVisibility(Nebesht.isPrimaryFlavor() ? View.VISIBLE : View.GONE);

    // The click listeners set in onViewCreated depend on these fields being assigned here first.
    poetsButton = view.findViewById(R.id.ll_fs_Poets);
    searchButton = view.findViewById(R.id.ll_fs_Search);
    starsButton = view.findViewById(R.id.ll_fs_Stars);
    starCountView = view.findViewById(R.id.tv_fs_StarCount);
    notesButton = view.findViewById(R.id.ll_fs_Notes);
    noteCountView = view.findViewById(R.id.tv_fs_NoteCount);
    omenButton = view.findViewById(R.id.ll_fs_Omen);
    bioButton = view.findViewById(R.id.ll_fs_Bio);
    poesyButton = view.findViewById(R.id.ll_fs_Poesy);
    dailyPoemButton = view.findViewById(R.id.ll_fs_DailyPoem);
    if (Nebesht.isNotNebesht()) {
      ((TextView) view.findViewById(R.id.tv_fs_PoetsBtnCap))
          .setText("آثار " + getString(R.string.app_name));
    }
    // isStarted lives on the activity, so the entrance animation plays once per activity and not
    // each time this fragment is shown again.
    if (!((MainActivity) requireActivity()).isStarted) {
			// count numbers the visible buttons 1, 2, 3 and so on; with all eight shown it ends at
			// 8, and with omen and poesy hidden it ends at 6.
			int count = 0;
			MainActivity.animateSlide(poetsButton, true, ++count);
			MainActivity.animateSlide(searchButton, true, ++count);
			MainActivity.animateSlide(starsButton, true, ++count);
			MainActivity.animateSlide(notesButton, true, ++count);
			if (Nebesht.isHafezOrNebesht())
				MainActivity.animateSlide(omenButton, true, ++count);
			MainActivity.animateSlide(bioButton, true, ++count);
			if (Nebesht.isPrimaryFlavor())
				MainActivity.animateSlide(poesyButton, true, ++count);
			MainActivity.animateSlide(dailyPoemButton, true, ++count);
      ((MainActivity) requireActivity()).isStarted = true;
      ScaleAnimation birdAnimation = new ScaleAnimation(0f, 1f, 0f, 1f
        , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
      birdAnimation.setDuration(MainActivity.longAnimTime);
      // The bird scales up from zero around its centre after the buttons; for example, with count
      // 8 it starts 8 × shortAnimTime after the animation begins.
      birdAnimation.setStartOffset(MainActivity.shortAnimTime * count);
      birdAnimation.setFillAfter(false);
      birdAnimation.setInterpolator(new OvershootInterpolator());
      view.findViewById(R.id.iv_fs_Bird).startAnimation(birdAnimation);
    }
    // Read by onPause to save the offset and by onViewStateRestored to scroll back to it.
    scrollView = view.findViewById(R.id.sv_fs_Button);
    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    navigator = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll offset so onViewStateRestored can restore it when the view is rebuilt.
    scrollY = scrollView.getScrollY();
  }

}
