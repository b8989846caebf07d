/*
 * Assigns the dialog's btnConfirm field from the layout when binding and clears it on unbind.
 */
package com.pelverel.email2018.ui.setting;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mail.emailapp.emaillite.R;

public class ConfirmRatingDialogFragment_ViewBinding implements Unbinder {
    private ConfirmRatingDialogFragment target;

    public ConfirmRatingDialogFragment_ViewBinding(ConfirmRatingDialogFragment target, View source) {
        this.target = target;

        // Throws IllegalStateException if the layout lacks this id or the view is not a Button.
        target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    }

    @Override
    public void unbind() {
        ConfirmRatingDialogFragment target = this.target;
        // A second unbind fails here because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnConfirm = null;
    }
}
