package com.pelverel.email2018.ui.base;

import android.content.Context;
import android.content.Intent;

import com.prefs.PrefsHelper;

public class BaseFragment extends android.support.v4.app.i {

    public final String logTag = getClass().getSimpleName();
    public Context context;

    @Override
    public void a(Context context) {
        super.a(context);
        this.context = context;
    }

    @Override
    public void a(Intent intent) {
        android.support.v4.app.j activity = q();
        if (activity instanceof BaseActivity) {
            PrefsHelper.put(activity, "KEY_APP_IS_UNLOCKED", true);
            ((BaseActivity) activity).startActivity(intent);
        }
    }
}
