/*
 * Base fragment that records a state string set by a subclass in the default shared preferences on
 * each lifecycle callback, with one key per step, like StateTrackingActivity. Each write happens
 * before the superclass handler. isViewReady lets callers check that the fragment has a host, is
 * added and is visible before they touch its UI.
 */
package com.dalverex.nebesht.controls;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

public class StateTrackingFragment extends Fragment {

    //region Common fx
    private String state;

    /**
     * A null state is stored as an empty string.
     */
    private String getState() {
        return state == null ? "" : state;
    }

    @SuppressLint("ApplySharedPref")
    private void persistPreference(String key, String value) {
        // Uses the context returned by requireContext(); the lifecycle hooks below call this, so it must be
        // usable at every step that writes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        Editor editor = preferences.edit();
        editor.putString(key, value);

        // Synchronous commit, so the value is written before the callback returns.
        editor.commit();
    }
    //endregion

    //region Override Fragment Lifecycle
    @Override
    public void onAttachFragment(Fragment childFragment) {
        // onAttachFragment fires when a child fragment attaches, so this key marks a child's
        // attachment, not this fragment's own.
        persistPreference("lastFragmentAttach", getState());
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        persistPreference("lastFragmentCreate", getState());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        persistPreference("lastFragmentDestroy", getState());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        persistPreference("lastFragmentDetach", getState());
        super.onDetach();
    }

    @Override
    public void onPause() {
        persistPreference("lastFragmentPause", getState());
        super.onPause();
    }

    @Override
    public void onResume() {
        persistPreference("lastFragmentResume", getState());
        super.onResume();
    }

    @Override
    public void onStart() {
        persistPreference("lastFragmentStart", getState());
        super.onStart();
    }

    @Override
    public void onStop() {
        persistPreference("lastFragmentStop", getState());
        super.onStop();
    }
    //endregion

    public boolean isViewReady() {
        // All four checks must pass; an added fragment that is hidden returns false because
        // isVisible is false.
        return getActivity() != null && getContext() != null && isAdded() && isVisible();
    }

    /**
     * Takes effect from the next lifecycle callback, and values already written are left as they
     * are.
     */
    protected void setState(String value) {
        this.state = value;
    }
}
