/*
 * Presenter base that holds one view between attach and detach and reads string resources through
 * that view's Context.
 */
package com.pelverel.email2018.ui.base;

public class BasePresenter<V extends ContextProvider> {

    public String logTag = getClass().getSimpleName();
    private V view;

    public void attach(V view) {
        this.view = view;
    }

    public void detach() {
        this.view = null;
    }

    public V getView() {
        return view;
    }

    /**
     * Returns an empty string when no view is attached or its context is null, for example after
     * detach.
     */
    public String getString(int stringResId) {
        if (view == null || view.getContext() == null) {
            return "";
        }
        return view.getContext().getString(stringResId);
    }
}
