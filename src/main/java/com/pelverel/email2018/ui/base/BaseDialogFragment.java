/*
 * Base for dialog fragments. Its style is set in onCreate, before the dialog itself is created.
 */
package com.pelverel.email2018.ui.base;

import android.os.Bundle;

public class BaseDialogFragment extends android.support.v4.app.DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no title, keeping the current theme
        setStyle(STYLE_NO_TITLE, getTheme());
    }
}
