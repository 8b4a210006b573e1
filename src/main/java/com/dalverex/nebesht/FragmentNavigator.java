package com.dalverex.nebesht;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Navigation callback that fragments obtain from the context they are
 * attached to.
 */
interface FragmentNavigator {

    /** Navigates to the target represented by the provided request code. */
    void navigateTo(String requestCode, Fragment fragment, Bundle bundle);
}
