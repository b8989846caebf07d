/*
 * Gives presenters a Context from the view they are attached to.
 */
package com.pelverel.email2018.ui.base;

import android.content.Context;

public interface ContextProvider {

    Context getContext();
}
