/*
 * Narrows ContextProvider for views that are activities and supply their own Context.
 */
package com.pelverel.email2018.ui.base;

import android.content.Context;

public interface ActivityContextProvider extends ContextProvider {
    @Override
    Context getContext();
}
