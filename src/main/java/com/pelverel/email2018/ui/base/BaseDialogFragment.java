package com.pelverel.email2018.ui.base;

import android.os.Bundle;

public class BaseDialogFragment extends android.support.v4.app.h {
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // style 1 is STYLE_NO_TITLE, keeping the current theme
        a(1, h());
    }
}
