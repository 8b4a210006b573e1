/*
 * Builds a search screen that loads poets from PoemDatabaseHelper into a checkable list, checks
 * the query and filters, then runs a SearchTask off the main thread. The task's results refill the
 * shared results list that SearchHitAdapter shows. A search starts in one of three ways: the go
 * button for text searches (also reached from the keyboard action or a voice result), a bottom
 * sheet for number searches, or a query in the arguments that starts a title-scoped search once
 * the view is built. Only the latest task is kept, and each new search cancels it first. While a
 * task runs, the controls are disabled; the task enables them again when it finishes or fails.
 */
package com.dalverex.nebesht;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.OperationCanceledException;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.adapters.SearchHitAdapter;
import com.dalverex.nebesht.adapters.SelectPoetAdapter;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.imagetext.FontCache;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searches for lines or names within the poem database using configurable filters such as text,
 * search mode, place, and selected poets. Results are displayed in a list where the user can open
 * a matched item in the lines view.
 *
 * <p>The fragment can also be opened from the application search bar to search within a specific
 * title. Long-running searches are executed in a background task, loading indicators are shown, and
 * search controls are disabled while results are being fetched.</p>
 */
public class SearchFragment extends StateTrackingFragment {
    private LinearLayout container;
    private View resultsPanel;
    private View optionsPanel;
    private ImageButton optionsToggle;
    // -1: not initialised yet, 0: options panel hidden, 1: options panel shown
    private int optionsState = -1;
    private EditText queryInput;
    private Button numberButton;
    private ImageButton goButton;
    private ImageButton voiceButton;
    private CheckBox exactCheckBox;
    private RadioGroup textTypeGroup;
    private RadioGroup placeGroup;
    /**
     * Backs resultAdapter. SearchTask clears and refills this same list in place and then notifies
     * the adapter, so the list object must never be replaced.
     */
    private ArrayList<SearchResult> results;
    private ListView resultList;
    private SearchHitAdapter resultAdapter;
    private TextView countText;
    /**
     * Set in onCreate when the arguments carry a non-empty query. It hides the options toggle and
     * the number button, and it sends go-button presses to searchTopSearch instead of searchText.
     */
    private boolean fromTopSearch = false;
    /**
     * Stays empty until searchTopSearch stores the activity title here. onHiddenChanged checks
     * whether it is empty to choose which title to show.
     */
    private String topSearchTerm = "";
    /**
     * The term of the last search started. Tapping a hit passes this value to LinesFragment, not
     * the live text of queryInput, so an edit made after the search does not change what is
     * opened.
     */
    private String searchTerm;
    private boolean exactSearch;
    /**
     * Holds only the most recent task, so cancelPendingSearch can stop it before another one is
     * created.
     */
    private SearchTask searchTask;
    /**
     * The adapter's check callback writes the checked flags into these Poet objects, and
     * poetAdapter reads its checked ids from them.
     */
    private ArrayList<Poet> poets;
    private SelectPoetAdapter poetAdapter;
    private FragmentNavigator navigator;

    // The method validates the input fields for the search criteria and displays appropriate error
    // messages if invalid.
    private boolean isInputValid() {
        final View rootView = requireActivity().findViewById(android.R.id.content);
        // The trimmed query needs at least three characters, so "ab" is rejected before any filter
        // is checked.
        if (queryInput.getText().toString().trim().length() < 3) {
            AppUtils.showSnackbarRes(rootView, R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
            return false;
        } else if (textTypeGroup.getCheckedRadioButtonId() == -1) {
            AppUtils.showSnackbarRes(rootView, R.string.msg_search_error_type, Snackbar.LENGTH_LONG);
            return false;
        } else if (placeGroup.getCheckedRadioButtonId() == -1) {
            AppUtils.showSnackbarRes(rootView, R.string.msg_search_error_place, Snackbar.LENGTH_LONG);
            return false;
        } else if (poetAdapter.getCheckedIds().size() == 0) {
            AppUtils.showSnackbarRes(rootView, R.string.msg_search_error_poets, Snackbar.LENGTH_LONG);
            return false;
        } else if (textTypeGroup.getCheckedRadioButtonId() == R.id.rb_fs_ManyWords) {
            if (queryInput.getText().toString().trim().contains("-")) {
                final List<String> words = splitWords(queryInput.getText().toString().trim());
                if (words == null || words.size() < 2) {
                    AppUtils.showSnackbarRes(rootView, R.string.msg_search_error_no_words, Snackbar.LENGTH_LONG);
                    return false;
                } else {
                    boolean oneLetterFound = false;
                    for (String word : words) {
                        // The flag is set for any word shorter than three characters or empty,
                        // such as the leading "" that "-abc" produces, not only for one-letter
                        // words.
                        if (word == null || word.trim().isEmpty() || word.length() < 3) {
                            oneLetterFound = true;
                            break;
                        }
                    }
                    if (oneLetterFound) {
                        AppUtils.showSnackbarRes(rootView, R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
                        return false;
                    }
                }
            } else {
                AppUtils.showSnackbarRes(rootView, R.string.msg_search_error_no_words, Snackbar.LENGTH_LONG);
                return false;
            }
        }
        return true;
    }

    // The method launches a speech recognition intent to capture voice input.
    private void startVoiceRecognition() {
        if (!isViewReady()) return;
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, requireActivity().getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks the recognizer for Persian ("fa") free-form speech. The result comes back through
        // onActivityResult under request code 0.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.app_name) + "\n" + getString(R.string.search));
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            final View rootView = requireActivity().findViewById(android.R.id.content);
            AppUtils.showSnackbarRes(rootView, R.string.msg_speech_error, Snackbar.LENGTH_LONG);
        }
    }

    // The method splits a string into a list of words using a dash delimiter. It returns null if the
    // string is null, does not contain a dash, or is shorter than 3 characters.
    public static List<String> splitWords(String input) {
        // Worked examples: "a-" is only two characters long, so it gives null. "ab-cd" gives
        // ["ab", "cd"]. "-abc" gives ["", "abc"], and isInputValid then rejects the empty word.
        if (input == null || !input.contains("-") || input.length() < 3) {
            return null;
        }

        String[] splitWords = input.split("-");
        return new ArrayList<>(Arrays.asList(splitWords));
    }

    /**
     * The key written here is read in onCreate. A non-null, non-empty value opens the fragment in
     * top-search mode.
     */
    public static Bundle createArguments(String topSearchQuery) {
        final Bundle result = new Bundle();
        result.putString("ARG_TOP_SEARCH_QUERY", topSearchQuery);
        return result;
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    public static SearchFragment newInstanceFromArgs(Bundle bundle) {
        final SearchFragment result = new SearchFragment();
        result.setArguments(bundle);
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showNumberSearchSheet() {
        if (!isViewReady()) return;
        if (getActivity() == null) return;
        final BottomSheetDialog sheet = new BottomSheetDialog(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.sheet_search_number, null);
        sheet.setContentView(view);
        final ImageButton btnClose = view.findViewById(R.id.ib_ssn_Close);
        btnClose.setOnClickListener(v -> sheet.dismiss());
        final EditText etNumber = view.findViewById(R.id.et_ssn_Number);
        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final String text = editable.toString().trim();
                if (text.isEmpty()) {
                    // Empty text clears the list directly instead of calling searchNumber, which
                    // would show an error snackbar for empty input.
                    results.clear();
                    resultAdapter.notifyDataSetChanged();
                    countText.setText("");
                } else {
                    searchNumber(text);
                }
            }
        });
        // A tap on the leading compound drawable starts the search
        etNumber.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 0 of getCompoundDrawables is the left drawable. The touch counts as a tap
                // on it when its x, measured from the view's left edge, is within the drawable's
                // width.
                if (etNumber.getCompoundDrawables()[0] != null) {
                    if (event.getX() <= etNumber.getCompoundDrawables()[0].getBounds().width()) {
                        searchNumber(etNumber.getText().toString().trim());
                        sheet.dismiss();
                        return true;
                    }
                }
            }
            return false;
        });
        etNumber.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchNumber(etNumber.getText().toString().trim());
                sheet.dismiss();
                return true;
            }
            return false;
        });
        // The keyboard toggle is delayed by the short animation time so that it runs after the
        // sheet is on screen.
        sheet.setOnShowListener(dialog -> new Handler(Looper.getMainLooper()).postDelayed(() -> AppUtils.toggleKeyboard(requireContext()), MainActivity.shortAnimTime));
        sheet.setOnDismissListener(dialog -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // By the time the delayed hide runs, the fragment may be detached, so context and
            // activity are checked before the input method service is used.
            if (getContext() != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && getActivity() != null)
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
            }
        }, MainActivity.shortAnimTime));
        sheet.setDismissWithAnimation(true);
        sheet.show();
    }

    private void searchNumber(String toSearch) {
        if (!isViewReady()) return;
        final View rootView = requireActivity().findViewById(android.R.id.content);
        // The text passes through AppUtils.digitsOnly and then toPersianDigits. If nothing is left
        // after trimming, the error snackbar is shown instead of a search.
        String result = AppUtils.toPersianDigits(AppUtils.digitsOnly(toSearch));
        if (result != null && !result.trim().isEmpty()) {
            searchTerm = result;
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putString("lastSearchTerm", result)
                    .apply();
            cancelPendingSearch();
            // A number search always runs mode 2 (names) with the Normal text type and non-exact
            // matching, whatever the radio groups show. It still uses the currently checked poets.
            searchTask = new SearchTask((MainActivity) requireActivity(), this, 2, R.id.rb_fs_Normal, searchTerm, poetAdapter.getCheckedIdsText(), -1, -1, false);
            searchTask.execute();
        } else {
            AppUtils.showSnackbarRes(rootView, R.string.msg_search_number_error, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Needs the checks in isInputValid to have passed first. The place group picks mode 1 (lines)
     * or mode 2 (names). Any other checked id starts no task, but the previous task is still
     * cancelled.
     */
    private void searchText() {
        searchTerm = queryInput.getText().toString().trim();
        exactSearch = exactCheckBox.isChecked();
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putString("lastSearchTerm", searchTerm)
                .apply();
        cancelPendingSearch();
        if (placeGroup.getCheckedRadioButtonId() == R.id.rb_fs_Lines) {
            searchTask = new SearchTask((MainActivity) requireActivity(), this, 1, textTypeGroup.getCheckedRadioButtonId(), searchTerm, poetAdapter.getCheckedIdsText(), -1, -1, exactSearch);
            searchTask.execute();
        } else if (placeGroup.getCheckedRadioButtonId() == R.id.rb_fs_Names) {
            searchTask = new SearchTask((MainActivity) requireActivity(), this, 2, textTypeGroup.getCheckedRadioButtonId(), searchTerm, poetAdapter.getCheckedIdsText(), -1, -1, exactSearch);
            searchTask.execute();
        }
    }

    private void searchTopSearch() {
        // Stores the activity title so that onHiddenChanged can restore it when the fragment is
        // shown again.
        topSearchTerm = ((MainActivity) requireActivity()).getTitleText();
        final long titleId = ((MainActivity) requireActivity()).pendingTitleId;
        final long subTitleId = ((MainActivity) requireActivity()).pendingNameId;
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putString("lastTopSearchTerm", searchTerm)
                .apply();
        cancelPendingSearch();
        // Mode 3 searches inside one title, with no poet filter. pendingNameId goes in as the
        // subTitleId argument and pendingTitleId as the titleId argument.
        searchTask = new SearchTask((MainActivity) requireActivity(), this, 3, -1, searchTerm, null, subTitleId, titleId, exactSearch);
        searchTask.execute();
    }

    private void showManyWordsInfoDialog() {
        // The preference turns true only when the user presses the "don't show" button. After
        // that, choosing many-words mode no longer opens this dialog.
        boolean showInfo = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("manyWordsSearchInfo", false);
        if (showInfo) return;
        if (!isViewReady()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.msg_search_many_words_info_cap);
        builder.setMessage(R.string.msg_search_many_words_info);
        builder.setNeutralButton(R.string.msg_close, null);
        builder.setNegativeButton(R.string.msg_dont_show, (dialog, id) -> PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean("manyWordsSearchInfo", true).apply());
        // The dialog can only be closed with one of its buttons, so the user must choose between
        // closing it and hiding it for good.
        builder.setCancelable(false);
        builder.show();
    }

    private void toggleOptionsPanel() {
        final TranslateAnimation animation;
        final RotateAnimation rotateAnimation;
        // State -1 is handled like "shown", so the first call from onViewCreated collapses the
        // panel. Its duration is zero, so the change is instant.
        if (optionsState == 1 || optionsState == -1) {
            // Slides the panel down by its own height. On the first call the view is not laid out
            // yet, so the height is 0 and the zero-duration animation only sets up the collapsed
            // state.
            animation = new TranslateAnimation(0, 0, 0, optionsPanel.getHeight());
            animation.setInterpolator(new AccelerateInterpolator());
            rotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new AccelerateInterpolator());
        } else {
            animation = new TranslateAnimation(0, 0, optionsPanel.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            rotateAnimation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new DecelerateInterpolator());
        }
        animation.setDuration(optionsState == -1 ? 0 : MainActivity.shortAnimTime);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view may be gone when the animation ends. Visibility and state are flipped
                // only here, so a second call before the end still reads the old state.
                if (!isViewReady()) return;
                optionsPanel.setVisibility((optionsState == 1 || optionsState == -1) ? View.GONE : View.VISIBLE);
                optionsState = (optionsState == 1 || optionsState == -1) ? 0 : 1;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rotateAnimation.setDuration(optionsState == -1 ? 0 : MainActivity.shortAnimTime);
        // setFillAfter keeps the toggle icon at its final angle: 180 degrees while the panel is
        // hidden, 0 while it is shown.
        rotateAnimation.setFillAfter(true);
        optionsPanel.startAnimation(animation);
        optionsToggle.startAnimation(rotateAnimation);
    }

    private void setSearchControlsEnabled(boolean enable) {
        if (!isViewReady()) return;
        // The result list is hidden while a search runs. After each change it scrolls back to the
        // top following a short delay, so new results start at the first row.
        resultList.setVisibility(enable ? View.VISIBLE : View.GONE);
        resultList.postDelayed(() -> {
            resultList.smoothScrollToPositionFromTop(0, 0, MainActivity.shortAnimTime);
        }, MainActivity.shortAnimTime);
        queryInput.setEnabled(enable);
        optionsToggle.setEnabled(enable);
        numberButton.setEnabled(enable);
        goButton.setEnabled(enable);
        voiceButton.setEnabled(enable);
        // Disabling collapses an open options panel. A panel still in the uninitialised state is
        // collapsed on either call.
        if ((!enable && optionsState == 1) || optionsState == -1) {
            toggleOptionsPanel();
        }
        container.setEnabled(enable);
        // The container is dimmed to half opacity while disabled, as a visual cue that input is
        // blocked.
        container.setAlpha(enable ? 1f : 0.5f);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        container = view.findViewById(R.id.fragment_Search);
        optionsToggle = view.findViewById(R.id.ib_fs_ShowOptions);
        numberButton = view.findViewById(R.id.btn_fs_Number);
        optionsPanel = view.findViewById(R.id.ll_fs_Options);
        resultsPanel = view.findViewById(R.id.ll_fs_Results);
        // This runs before the remaining views are looked up. It is safe here only because it
        // needs just optionsPanel and optionsToggle, which are assigned above.
        toggleOptionsPanel();
        final PoemDatabaseHelper db = new PoemDatabaseHelper(getContext());
        // The poets are read on the main thread, and the helper is closed right after, before the
        // adapter uses the list.
        poets = db.getPoets();
        db.close();
        poetAdapter = new SelectPoetAdapter(getContext(), R.layout.item_select_poet, poets, (position, isChecked, buttonView) -> {
            poets.get(position).setChecked(isChecked);
            poetAdapter.notifyDataSetChanged();
        });
        final ListView lvPoets = view.findViewById(R.id.lv_fs_Poets);
        lvPoets.setAdapter(poetAdapter);
        queryInput = view.findViewById(R.id.et_fs_Query);
        // Keyboard actions click the go button, so they go through the same validation and routing
        // as a tap. The lambda reads goButton when it runs, after that field has been assigned
        // below.
        queryInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                goButton.callOnClick();
                return true;
            }
            return false;
        });
        optionsToggle.setOnClickListener(v -> toggleOptionsPanel());
        optionsToggle.setVisibility(fromTopSearch ? View.GONE : View.VISIBLE);
        numberButton.setVisibility(fromTopSearch ? View.GONE : View.VISIBLE);
        numberButton.setOnClickListener(v -> showNumberSearchSheet());
        goButton = view.findViewById(R.id.ib_fs_Go);
        goButton.setOnClickListener(v -> {
            if (isInputValid()) {
                final View currentFocus = requireActivity().getCurrentFocus();
                if (currentFocus != null) AppUtils.hideKeyboard(currentFocus);
                // In top-search mode the term and exact flag are taken from the views here,
                // because searchTopSearch does not read them itself.
                if (fromTopSearch) {
                    searchTerm = queryInput.getText().toString().trim();
                    exactSearch = exactCheckBox.isChecked();
                    searchTopSearch();
                } else {
                    searchText();
                }
            }
        });
        voiceButton = view.findViewById(R.id.ib_fs_Voice);
        voiceButton.setOnClickListener(v -> startVoiceRecognition());
        final ImageButton exactSearchButton = view.findViewById(R.id.ib_fs_ExactSearchInfo);
        exactSearchButton.setOnClickListener(v -> {
            if (!isViewReady() || getActivity() == null) return;
            ((MainActivity) getActivity()).showInfoDialog(getString(R.string.fs_exact), getString(R.string.fs_exact_info));
        });
        exactCheckBox = view.findViewById(R.id.cb_fs_ExactSearch);
        exactCheckBox.setTypeface(FontCache.getFontById(getContext(), R.font.vazir));
        // The exact-search box starts from the "alwaysExactSearch" preference, which defaults to
        // false.
        exactCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("alwaysExactSearch", false));
        textTypeGroup = view.findViewById(R.id.rg_fs_TextType);
        textTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_fs_ManyWords) showManyWordsInfoDialog();
        });
        placeGroup = view.findViewById(R.id.rg_fs_Place);
        results = new ArrayList<>();
        resultAdapter = new SearchHitAdapter(requireContext(), R.layout.item_search_result, results);
        resultList = view.findViewById(R.id.lv_fs_Result);
        resultList.setAdapter(resultAdapter);
        // A hit of type 0 opens LinesFragment with the third argument set to true, and type 1 with
        // it set to false. Any other type does nothing. The stored searchTerm and exactSearch are
        // passed along.
        resultList.setOnItemClickListener((parent, row, position, id) -> {
            int type = results.get(position).getType();
            long termId = results.get(position).getId();
            if (type == 0) {
                navigator.navigateTo("AP_GOTO_LINES_FROM_SEARCH", this, LinesFragment.createArguments(termId, searchTerm, true, exactSearch, true));
            } else if (type == 1) {
                navigator.navigateTo("AP_GOTO_LINES_FROM_SEARCH", this, LinesFragment.createArguments(termId, searchTerm, false, exactSearch, true));
            }
        });
        countText = view.findViewById(R.id.tv_fs_Count);
        final ImageButton selectAllPoets = view.findViewById(R.id.ib_fs_PoetsSelAll);
        selectAllPoets.setOnClickListener(v -> {
            poetAdapter.setAllChecked(true);
        });
        final ImageButton selectNonePoets = view.findViewById(R.id.ib_fs_PoetsSelNone);
        selectNonePoets.setOnClickListener(v -> {
            poetAdapter.setAllChecked(false);
        });
        // This must stay last in the method: SearchTask's onPreExecute uses countText and
        // setSearchControlsEnabled, which need every view field assigned. Here searchTerm still
        // holds the query from the arguments.
        if (fromTopSearch) {
            try {
                queryInput.setText(searchTerm);
                queryInput.selectAll();
            } catch (Exception ignored) {
            }
            exactSearch = exactCheckBox.isChecked();
            searchTopSearch();
        }
    }

    // Returns true when the back press was consumed by closing the options panel.
    boolean handleBackPressed() {
        if (optionsState == 1) {
            toggleOptionsPanel();
            return true;
        }
        cancelPendingSearch();
        return false;
    }

    /**
     * Hides the loading indicator even when no task exists, so calling this is harmless before any
     * search.
     */
    void cancelPendingSearch() {
        if (searchTask != null) searchTask.cancelTask();
        MainActivity.showLoading((AppCompatActivity) requireActivity(), false, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (result != null) {
                    queryInput.setText(result.get(0));
                    queryInput.selectAll();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        goButton.callOnClick();
                    }, MainActivity.shortAnimTime);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Navigation works only when the host activity implements FragmentNavigator. Result clicks
        // use this reference, and onDetach clears it.
        if (context instanceof FragmentNavigator) {
            navigator = (FragmentNavigator) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The state tag is set before super.onCreate runs.
        setState("SearchFragment");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchTerm = getArguments().getString("ARG_TOP_SEARCH_QUERY");
            // Top-search mode depends only on a non-empty argument. A null or empty query leaves
            // the fragment in normal search mode.
            fromTopSearch = searchTerm != null && !searchTerm.isEmpty();
        } else {
            fromTopSearch = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The poet filter section is hidden when Nebesht.isNotNebesht() returns true. The title is
        // left empty in top-search mode, because searchTopSearch later reads the activity's title.
        view.findViewById(R.id.ll_fs_OptionsPoets).setVisibility(Nebesht.isNotNebesht() ? View.GONE : View.VISIBLE);
        ((MainActivity) requireActivity()).showTitleText(fromTopSearch ? "" : getString(R.string.search), 2);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the activity after detaching.
        navigator = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the title becomes the stored top-search title if there is one,
        // otherwise the plain search caption.
        if (!hidden) {
            if (topSearchTerm.isEmpty()) {
                ((MainActivity) requireActivity()).showTitleText(getString(R.string.search), 2);
            } else {
                ((MainActivity) requireActivity()).showTitleText(topSearchTerm, 2);
            }
        }
    }

    /**
     * Holds the activity and fragment through weak references, so a running query does not keep
     * either of them alive. The CancellationSignal is handed to the database query so that
     * cancelTask can stop it.
     */
    private static class SearchTask extends BackgroundTask<Void, Void, ArrayList<SearchResult>> {
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<SearchFragment> fragmentRef;
        private final CancellationSignal signal;
        private final int mode;
        private final int searchType;
        private final String term;
        private final String poetIds;
        private final long subTitleId;
        private final long titleId;
        private final boolean exact;
        private Exception error = null;

        SearchTask(MainActivity activity, SearchFragment parent, int mode, int searchType, String term, String poetIds, long subTitleId, long titleId, boolean exact) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(parent);
            signal = new CancellationSignal();
            this.mode = mode;
            this.searchType = searchType;
            this.term = term;
            this.subTitleId = subTitleId;
            this.titleId = titleId;
            this.poetIds = poetIds;
            this.exact = exact;
        }

        /**
         * Cancels the database query through the signal, ignoring a cancellation exception it may
         * throw, and then cancels the task itself.
         */
        private void cancelTask() {
            if (!signal.isCanceled()) {
                try {
                    signal.cancel();
                } catch (OperationCanceledException ignored) {
                }
            }
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, true, "");
            } else {
                cancel(true);
            }
            final SearchFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isViewReady()) {
                fragment.countText.setText(R.string.msg_searching);
                fragment.setSearchControlsEnabled(false);
            } else {
                cancel(true);
            }
        }

        @SuppressWarnings("ALL")
        @Override
        protected ArrayList<SearchResult> doInBackground(Void... voids) {
            ArrayList<SearchResult> data = null;
            final MainActivity activity;
            try {
                activity = activityRef.get();
                final PoemDatabaseHelper db = new PoemDatabaseHelper(activity.getApplicationContext());
                try {
                    if (mode == 1) {
                        data = db.searchLines(searchType, poetIds, term, exact, signal);
                    }
                    if (mode == 2) {
                        data = db.searchNames(searchType, poetIds, term, exact, signal);
                    }
                    if (mode == 3) {
                        data = db.searchInTitle(titleId, subTitleId, term, exact, signal);
                    }
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                error = e;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchResult> result) {
            final MainActivity activity = activityRef.get();
            final SearchFragment fragment = fragmentRef.get();
            // On success, the list update is posted to the main looper, and the fragment's view is
            // checked again when the posted code runs. If the view has gone by then, a fetch-error
            // toast is shown instead.
            if (error == null) {
                if (fragment != null && fragment.isViewReady()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!fragment.isViewReady()) {
                            MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                            return;
                        }
                        fragment.results.clear();
                        if (result != null) fragment.results.addAll(result);
                        fragment.resultAdapter.setSearchQuery(term);
                        // Highlighting in the adapter is turned on only for exact searches, using
                        // the term this task searched for.
                        fragment.resultAdapter.setHighlightEnabled(exact);
                        fragment.resultAdapter.notifyDataSetChanged();
                        final int count = fragment.results.size();
                        // With no hits, the "not found" text is shown. With 5 hits, for example,
                        // the count text is formatted with "5" converted by
                        // AppUtils.toPersianDigits.
                        fragment.countText.setText(count == 0 ? fragment.getString(R.string.msg_search_not_found) : fragment.getString(R.string.msg_search_found, AppUtils.toPersianDigits(String.valueOf(count))));
                        fragment.setSearchControlsEnabled(true);
                    });
                }
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                }
            } else {
                // On failure the controls are enabled again so the user can retry, and the loading
                // indicator is replaced by an error toast.
                if (fragment != null) {
                    fragment.setSearchControlsEnabled(true);
                }
                if (activity != null) {
                    MainActivity.showLoading(activity, false, "");
                    MainActivity.showToast(activity, R.string.msg_data_fetch_error);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            final MainActivity activity = activityRef.get();
            if (activity != null) {
                MainActivity.showLoading(activity, false, "");
            }
        }
    }
}
