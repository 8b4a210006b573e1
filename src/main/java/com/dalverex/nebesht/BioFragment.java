/*
 * Shows one poet's biography, read as text from the app's assets. newArgs packs the poet id and
 * name into a Bundle and onCreate unpacks them. onCreateView puts the biography heading and the
 * name into the activity title. After a delay, onViewCreated starts FetchBioTask with the asset
 * path from bioPath. The task shows the loading indicator and a placeholder, gets the text through
 * readBioText inside doInBackground, then sets it on bioView and hides the indicator.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.controls.TextViewNebesht;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class BioFragment extends StateTrackingFragment {
    private long poetId = 0;
    private String poetName = "";
    private TextViewNebesht bioView;
    private String bioTitle = "";

    public static BioFragment newInstance(Bundle bundle) {
        BioFragment fragment = new BioFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Bundle newArgs(long poetId, String poetName) {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_POET_ID", poetId);
        arguments.putString("ARG_POET_NAME", poetName);
        return arguments;
    }

    // Fetches the biography text from local assets
    private static class FetchBioTask extends BackgroundTask<Void, Void, String> {
        /**
         * Both references are weak, so a pending task does not keep a closed activity or fragment
         * reachable. Each callback calls get() again and skips its work when it returns null.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<BioFragment> fragmentRef;
        private final String bioKey;
        /**
         * Set only when readBioText throws out to doInBackground; onPostExecute then treats the
         * result as a failure.
         */
        private Exception error = null;

        FetchBioTask(MainActivity activity, BioFragment fragment, String bioKey) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            this.bioKey = bioKey;
        }

        @Override
        protected String doInBackground(Void... strings) {
            String bio = "";
            try {
                BioFragment f = fragmentRef.get();
                if (f == null) {
                    return "";
                }
                // readBioText catches its own open and read failures and returns the fetch-error
                // message as the text, so a missing asset is displayed rather than reaching the
                // error branch.
                bio = f.readBioText(bioKey);
            } catch (Exception e) {
                error = e;
            }
            return bio;
        }

        @Override
        protected void onPostExecute(String bio) {
            MainActivity activity = activityRef.get();
            // On failure the indicator is hidden and a toast is shown, and bioView keeps the
            // loading placeholder set in onPreExecute.
            if (error != null || bio == null) {
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                }
                return;
            }

            BioFragment f = fragmentRef.get();
            if (f != null && f.isViewReady()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The view can be torn down between posting and running, so readiness is
                    // checked again on the main thread.
                    if (!f.isViewReady()) {
                        MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                        return;
                    }
                    try {
                        f.bioView.setText(bio);
                    } catch (Exception e) {
                    }
                });
            }
            // Runs whether or not the text was posted, so the indicator is hidden on each
            // non-error path while the activity is alive.
            if (activity != null) {
                MainActivity.showLoading(activity, false, "");
            }
        }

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
            // A null activity or fragment cancels the task; otherwise the placeholder text stays
            // in bioView until the result arrives.
            BioFragment f = fragmentRef.get();
            if (f != null) {
                f.bioView.setText(R.string.msg_lines_loading);
            } else {
                cancel(true);
            }
        }

    }

    /**
     * Negative ids map to the single asset "bio" and any other id maps to a per-poet file, so 12
     * gives "bios/12" and the default 0 gives "bios/0".
     */
    private String bioPath(long poetId) {
        if (poetId < 0) {
            return "bio";
        }
        return "bios/" + poetId;
    }

    /**
     * Each line read gets a newline, then two more newlines and the bio_source string are added. A
     * file with lines "a" and "b" gives "a\nb\n\n\n" followed by the source. A failure to open or
     * read returns the fetch-error message instead of throwing.
     */
    private String readBioText(String bioKey) {
        try (InputStream input = requireContext().getAssets().open(bioKey);
             BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            StringBuilder bio = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                bio.append(line).append("\n");
            }
            return bio.toString().concat("\n\n")
                    .concat(getString(R.string.bio_source));
        } catch (Exception e) {
            return getString(R.string.msg_data_fetch_error);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bioView = view.findViewById(R.id.tv_fb_Bio);
        // The fetch starts only after MainActivity.longAnimTime and is dropped if the view is no
        // longer ready by then; the cast requires the host to be a MainActivity.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isViewReady()) {
                return;
            }
            String bioKey = bioPath(poetId);
            new FetchBioTask((MainActivity) requireActivity(), this, bioKey)
                    .execute();
        }, MainActivity.longAnimTime);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigator) {
            FragmentNavigator n = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setState("BioFragment");
        super.onCreate(savedInstanceState);
        // Without arguments poetId stays 0 and poetName stays empty, so the asset "bios/0" is
        // requested.
        if (getArguments() != null) {
            poetId = getArguments().getLong("ARG_POET_ID");
            poetName = getArguments().getString("ARG_POET_NAME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bioTitle = getString(R.string.bio)
                .concat("\n")
                .concat(poetName);
        ((MainActivity) requireActivity()).showTitleText(bioTitle, 1);
        return inflater.inflate(R.layout.fragment_bio, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // bioTitle is empty until onCreateView has built it, so the title is re-applied only once
        // the view exists and the fragment is shown again.
        if (bioTitle != null && !bioTitle.isEmpty() && !hidden) {
            ((MainActivity) requireActivity()).showTitleText(bioTitle, 1);
        }
    }
}
