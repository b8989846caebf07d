/*
 * Fragment base that keeps the attached Context in a public field and routes startActivity through
 * the hosting BaseActivity.
 */
package com.pelverel.email2018.ui.base;

import android.content.Context;
import android.content.Intent;

import com.prefs.PrefsHelper;

public class BaseFragment extends android.support.v4.app.Fragment {

    public final String logTag = getClass().getSimpleName();
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stays null until the first onAttach.
        this.context = context;
    }

    @Override
    public void startActivity(Intent intent) {
        android.support.v4.app.FragmentActivity activity = getActivity();
        // If the host is not a BaseActivity, the intent is not started and the flag is not stored.
        if (activity instanceof BaseActivity) {
            PrefsHelper.put(activity, "KEY_APP_IS_UNLOCKED", true);
            ((BaseActivity) activity).startActivity(intent);
        }
    }
}
