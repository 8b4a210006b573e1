/*
 * Shows an intro loaded from an HTML asset and, on request, a random pair of poem entries fetched
 * in the background, each of which opens a lines view through the host's FragmentNavigator. The Go
 * button starts OmenLoadTask. Its onPreExecute shows loading and hides the pair, its
 * doInBackground reads the pair from PoemDatabaseHelper, and its onPostExecute writes ids and
 * texts into the fragment's fields and views. The click handlers on both entries read omenId and
 * nextOmenId, which stay -1 until a load succeeds, so taps before then do nothing.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.Highlight;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class OmenFragment extends StateTrackingFragment {

    private LinearLayout introLayout;
    private TextView introText;

    private LinearLayout omenLayout;
    private ImageView omenIcon;
    private ImageView omenTextIcon;
    private TextView startText;
    private LinearLayout omensLayout;
    /**
     * Id of the first entry of the loaded pair; -1 means nothing is loaded yet and makes its click
     * handler return without navigating.
     */
    private long omenId = -1L;
    private TextView omenTitleView;
    private TextView omenTextView;
    /**
     * Id of the second entry of the pair, with the same -1 rule as omenId.
     */
    private long nextOmenId = -1L;
    private TextView nextTitleView;
    private TextView nextTextView;
    /**
     * Screen title, set in onCreateView; onHiddenChanged reapplies it whenever the fragment is
     * shown again.
     */
    private String title = "";
    /**
     * Whether the intro text currently replaces the two icons; flipped on each tap of the intro
     * layout.
     */
    private boolean introShown = false;
    /**
     * Set in onAttach only when the host context implements FragmentNavigator, and cleared in
     * onDetach.
     */
    private FragmentNavigator navigator;

    public OmenFragment() {
        // Required empty public constructor
    }

    public static OmenFragment newInstance() {
        return new OmenFragment();
    }

    /**
     * Reads a text asset line by line and shows it as HTML in target. readLine strips line breaks
     * and they are not re-added, so lines "a" and "b" join as "ab". An empty name returns at once,
     * and any failure is swallowed, leaving target unchanged.
     */
    private void loadAssetText(String assetName, TextView target) {
        if (assetName.isEmpty()) {
            return;
        }
        try (InputStream inputStream = requireContext().getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            final StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            target.setText(HtmlCompat.fromHtml(stringBuilder.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } catch (Exception e) {
        }
    }

    /**
     * Enables or disables a view and, recursively, every descendant, so a whole layout stops or
     * starts taking input in one call; null is ignored.
     */
    private static void setViewTreeEnabled(View view, boolean enable) {
        if (view == null) {
            return;
        }
        view.setEnabled(enable);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                setViewTreeEnabled(group.getChildAt(index), enable);
            }
        }
    }

    /**
     * Used with false to hide the pair while loading and with true to show it after a load. Either
     * way the intro and both icons are hidden, and the omen layout tree is disabled while hidden
     * and re-enabled when shown; does nothing once the view is gone.
     */
    private void setOmensVisible(boolean visible) {
        if (!isViewReady()) {
            return;
        }
        setViewTreeEnabled(omenLayout,visible);
        introLayout.setVisibility(View.GONE);
        omenIcon.setVisibility(View.GONE);
        omenTextIcon.setVisibility(View.GONE);
        omensLayout.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        omenLayout = view.findViewById(R.id.fragment_Omen);
        omenIcon = view.findViewById(R.id.iv_fo_Icon);
        omenTextIcon = view.findViewById(R.id.iv_fo_Text);
        startText = view.findViewById(R.id.tv_fo_Start);

        // Each tap starts a new load task, whose onPreExecute disables the omen layout tree until
        // the load ends.
        view.findViewById(R.id.btn_fo_OmenGo).setOnClickListener(vi -> {
            if (!isViewReady()) {
                return;
            }
            new OmenLoadTask((MainActivity) requireActivity(), this)
                    .execute();
        });

        omensLayout = view.findViewById(R.id.ll_fo_Omens);
        // Opens the first entry of the loaded pair; the final argument is true here and false for
        // the second entry.
        view.findViewById(R.id.ll_fo_Omen).setOnClickListener(vi -> {
            if (omenId < 0L) {
                return;
            }
            navigator.navigateTo(
                    "AP_GOTO_LINES_FROM_SEARCH",
                    this,
                    LinesFragment.createArguments(omenId, "", false, false, true)
            );
        });

        omenTextView = view.findViewById(R.id.tv_fo_Omen);
        omenTitleView = view.findViewById(R.id.tv_fo_OmenTitle);

        // Opens the second entry; nextOmenId below 0 means no pair has loaded.
        view.findViewById(R.id.ll_fo_OmenNext).setOnClickListener(vi -> {
            if (nextOmenId < 0) {
                return;
            }
            navigator.navigateTo(
                    "AP_GOTO_LINES_FROM_SEARCH",
                    this,
                    LinesFragment.createArguments(nextOmenId, "", false, false, false)
            );
        });

        nextTextView = view.findViewById(R.id.tv_fo_OmenNext);
        nextTitleView = view.findViewById(R.id.tv_fo_OmenNextTitle);

        introLayout = view.findViewById(R.id.ll_fo_Intro);
        // Toggles between the two icons and the intro text. introShown starts false, so the first
        // tap hides the icons and shows the text, and the next tap restores them; introText is
        // assigned below, before any tap can run.
        introLayout.setOnClickListener((vi) -> {
           if (introShown) {
               omenIcon.setVisibility(View.VISIBLE);
               omenTextIcon.setVisibility(View.VISIBLE);
               introText.setVisibility(View.GONE);
               introShown = false;
           } else {
               omenIcon.setVisibility(View.GONE);
               omenTextIcon.setVisibility(View.GONE);
               introText.setVisibility(View.VISIBLE);
               introShown = true;
           }
        });

        introText = view.findViewById(R.id.tv_fo_Intro);
        // Fills the intro and keeps the pair hidden until the first successful load.
        loadAssetText("omen.html", introText);
        omensLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            navigator = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setState("OmenFragment");
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the title on the host MainActivity before inflating; onHiddenChanged repeats this when
     * the fragment becomes visible again.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        title = getString(R.string.omen);
        ((MainActivity)requireActivity()).showTitleText(title, 2);
        return inflater.inflate(R.layout.fragment_omen, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (title != null && !title.isEmpty() && !hidden) {
            ((MainActivity) requireActivity()).showTitleText(title, 2);
        }
    }

    /**
     * Loads one random pair in the background. It holds the activity and fragment only through
     * weak references so a pending load does not keep them alive, and each callback checks them
     * before use.
     */
    private static class OmenLoadTask extends BackgroundTask<Void, Void, Highlight> {
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<OmenFragment> fragmentRef;
        private Exception error = null;

        OmenLoadTask(MainActivity activity, OmenFragment fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Highlight doInBackground(Void... voids) {
            Highlight result = null;
            try {
                MainActivity activity = activityRef.get();
                // The helper is built from the application context and closed in finally, even
                // when the query throws.
                PoemDatabaseHelper db = new PoemDatabaseHelper(activity.getApplicationContext());
                try {
                    result = db.getRandomPair();
                } finally {
                    db.close();
                }
                // Holds the result for twice MainActivity.longAnimTime, so the loading indicator
                // stays up at least that long; an interruption lands in error like a query
                // failure.
                Thread.sleep(MainActivity.longAnimTime * 2);
            } catch (Exception e) {
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Highlight result) {
            MainActivity activity = activityRef.get();
            if (error == null) {
                OmenFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isViewReady()) {
                    // The update is posted to the main looper, so it runs later; the view is
                    // checked again inside because it may be destroyed in between, and in that
                    // case a fetch-error toast is shown instead.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        if (!fragment.isViewReady()) {
                            MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                            return;
                        }
                        fragment.omenId = result.getOmenId();
                        fragment.nextOmenId = result.getNextOmenId();
                        fragment.omenTitleView.setText(result.getOmenTitle());
                        fragment.omenTextView.setText(result.getOmenText(), TextView.BufferType.SPANNABLE);
                        fragment.nextTitleView.setText(result.getNextTitle());
                        fragment.nextTextView.setText(result.getNextText(), TextView.BufferType.SPANNABLE);
                        fragment.startText.setText(R.string.fo_omen_start);
                        // Showing the pair also re-enables the omen layout tree that onPreExecute
                        // disabled.
                        fragment.setOmensVisible(true);
                    });
                }
                if (activity != null) {
                    // Loading is hidden here at once, before the posted update runs.
                    MainActivity.showLoading(activity, false, "");
                }
            } else {
                // On failure the start text is restored and the layout re-enabled, but the pair
                // stays hidden.
                OmenFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.isViewReady()) {
                    fragment.startText.setText(R.string.fo_omen_start);
                    setViewTreeEnabled(fragment.omenLayout, true);
                }
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                }
            }
        }

        /**
         * Hides the loading indicator when the task is cancelled, for example by onPreExecute
         * below.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, false, "");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                cancel(true);
            }
            OmenFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isViewReady()) {
                fragment.startText.setText(R.string.msg_searching);
                fragment.setOmensVisible(false);
            } else {
                cancel(true);
            }
        }
    }
}
