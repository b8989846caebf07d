/*
 * Binds SearchFragment's searchView from the inflated layout after MailFragment_ViewBinding has
 * bound the parent's views, and clears it again on unbind.
 */
package com.pelverel.email2018.ui.main;

import android.view.View;

import com.pelverel.email2018.ui.main.customview.SearchView;
import com.mail.emailapp.emaillite.R;

public class SearchFragment_ViewBinding extends MailFragment_ViewBinding {
   private SearchFragment target;

   public SearchFragment_ViewBinding(SearchFragment target, View source) {
      super(target, source);
      this.target = target;
      // Throws if the layout lacks R.id.search_view or the view is not a SearchView.
      target.searchView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
   }

   @Override
   public void unbind() {
      SearchFragment target = this.target;
      // A second unbind throws; target is nulled before the parent's fields are cleared.
      if(target == null) {
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         this.target = null;
         target.searchView = null;
         super.unbind();
      }
   }
}
