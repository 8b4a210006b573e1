/*
 * Base activity that writes a state string set by a subclass to the default shared preferences at
 * each lifecycle step, under a key that names the step. Until setState is called, an empty string
 * is stored. Each write happens before the superclass handler runs and is committed synchronously.
 */
package com.dalverex.nebesht.controls;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

@SuppressLint("Registered")
public class StateTrackingActivity extends AppCompatActivity {

    //region Common fx
    private String state;

    /**
     * Turns a null state into an empty string, so every write stores a non-null value.
     */
    private String getState() {
        return state == null ? "" : state;
    }

    @SuppressLint("ApplySharedPref")
    private void persistPreference(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Editor editor = preferences.edit();
        editor.putString(key, value);

        // commit writes to storage before it returns, so each step's value is saved before the
        // lifecycle goes on.
        editor.commit();
    }

    protected void setState(String value) {
        this.state = value;
    }
    //endregion

    //region Override Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs inside super.onCreate of a subclass, so a state the subclass sets only
        // afterwards is recorded from the next step on.
        persistPreference("lastActivityCreate", getState());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        persistPreference("lastActivityDestroy", getState());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        persistPreference("lastActivityPause", getState());
        super.onPause();
    }

    @Override
    protected void onResume() {
        persistPreference("lastActivityResume", getState());
        super.onResume();
    }

    @Override
    protected void onStart() {
        persistPreference("lastActivityStart", getState());
        super.onStart();
    }

    @Override
    protected void onStop() {
        persistPreference("lastActivityStop", getState());
        super.onStop();
    }
    //endregion
}
