package com.dalverex.nebesht.controls;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

/**
 * Fragment counterpart of StateTrackingActivity, storing "lastFragment*" keys in default shared
 * preferences.
 */
public class StateTrackingFragment extends Fragment {

    //region Common fx
    private String state;

    /**
     * A state that was never set is stored as an empty string.
     */
    private String getState() {
        return state == null ? "" : state;
    }

    /**
     * commit() blocks until written, so the record survives even if the process ends right after
     * this step.
     */
    @SuppressLint("ApplySharedPref")
    private void persistPreference(String key, String value) {
        // Uses the context returned by f1(); the lifecycle hooks below call this, so it must be
        // usable at every step that writes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(f1());

        Editor editor = preferences.edit();
        editor.putString(key, value);

        editor.commit();
    }
    //endregion

    //region Override Fragment Lifecycle
    @Override
    public void onAttachFragment(Fragment childFragment) {
        // Each hook saves the state before delegating to the superclass, so the recorded value is
        // the one set before this step.
        persistPreference("lastFragmentAttach", getState());
        super.onAttachFragment(childFragment);
    }

    @Override
    public void f0(Bundle savedInstanceState) {
        persistPreference("lastFragmentCreate", getState());
        super.f0(savedInstanceState);
    }

    @Override
    public void k0() {
        persistPreference("lastFragmentDestroy", getState());
        super.k0();
    }

    @Override
    public void n0() {
        persistPreference("lastFragmentDetach", getState());
        super.n0();
    }

    @Override
    public void v0() {
        persistPreference("lastFragmentPause", getState());
        super.v0();
    }

    @Override
    public void A0() {
        persistPreference("lastFragmentResume", getState());
        super.A0();
    }

    @Override
    public void C0() {
        persistPreference("lastFragmentStart", getState());
        super.C0();
    }

    @Override
    public void D0() {
        persistPreference("lastFragmentStop", getState());
        super.D0();
    }
    //endregion

    public boolean isViewReady() {
        return h() != null && p() != null && P() && X();
    }

    protected void setState(String value) {
        this.state = value;
    }
}
