/*
 * Binds MailFragment's two view fields to views found by id in the inflated layout, and clears
 * them again on unbind. It keeps the fragment only between those two calls, so one binding can be
 * cleared once only.
 */
package com.pelverel.email2018.ui.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mail.emailapp.emaillite.R;

/**
 * What butterknife-compiler would generate for MailFragment; ButterKnife.bind finds it by name.
 * Binding fails if the layout has no swipe_refresh or recycler_view view.
 */
public class MailFragment_ViewBinding implements Unbinder {
   /**
    * Set in the constructor and nulled by unbind; a null here means unbind already ran.
    */
   private MailFragment target;

   @UiThread
   public MailFragment_ViewBinding(MailFragment target, View source) {
      this.target = target;
      // The field description appears in the exception message when the view is missing or has
      // another type.
      target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
      target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
   }

   @Override
   @CallSuper
   public void unbind() {
      // Read into a local first so that the field can be cleared before the view fields are.
      MailFragment target = this.target;
      // A second unbind throws instead of silently doing nothing.
      if (target == null) {
         throw new IllegalStateException("Bindings already cleared.");
      }
      // Dropped first, so this binding keeps no reference to the fragment after unbind.
      this.target = null;
      target.mSwipeRefresh = null;
      target.mRecyclerView = null;
   }
}
