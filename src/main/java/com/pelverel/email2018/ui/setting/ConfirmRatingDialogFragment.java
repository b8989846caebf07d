/*
 * Shows a five-star rating dialog. A full 5 closes it at once through the store path. Ratings 1 to
 * 4 reveal a comment field and a confirm button, and confirm then decides by the exact rating.
 * Both paths record that the user has rated and then dismiss. Only the store path calls listener,
 * which setListener must have supplied beforehand.
 */
package com.pelverel.email2018.ui.setting;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pelverel.email2018.ui.base.DelayedDismissDialogFragment;
import com.pelverel.email2018.util.AppPrefs;
import com.pelverel.email2018.util.ClickGuard;
import com.pelverel.email2018.util.ToastUtils;
import com.mail.emailapp.emaillite.R;

import java.lang.reflect.Field;

public class ConfirmRatingDialogFragment extends DelayedDismissDialogFragment implements View.OnClickListener,
        RatingBar.OnRatingBarChangeListener {

    private RatingBar ratingBar;

    private TextView commentInput;

    Unbinder unbinder;

    @BindView(R.id.btn_confirm)
    Button btnConfirm;

    public interface Listener {

        void onRatingSubmitted();
    }

    ConfirmRatingDialogFragment.Listener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_confirm_rate_app, container, false);
        ratingBar = v.findViewById(R.id.rating_5_stars);
        ratingBar.setOnRatingBarChangeListener(this);
        // On API 24 only, reflection sets AbsSeekBar's private mTouchProgressOffset on this bar to
        // 0.6. If the field is missing or inaccessible, the stack trace is printed and the bar
        // keeps its default.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N) {
            try {
                Field mTouchProgressOffset = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                mTouchProgressOffset.setAccessible(true);
                mTouchProgressOffset.set(ratingBar, 0.6f);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        commentInput = v.findViewById(R.id.edt_comment);
        // The confirm button gets its click listener here through findViewById. ButterKnife binds
        // the same view into btnConfirm below, which onRatingChanged uses for visibility.
        v.findViewById(R.id.btn_confirm).setOnClickListener(this);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears btnConfirm; a second unbind throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public void onClick(View v) {
        // A quick second tap is ignored, so the toast, listener call and dismiss do not run twice.
        if (ClickGuard.isDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_confirm:
                float number = ratingBar.getRating();
                // Ratings up to 4 inclusive, 0 among them, only thank the user; anything above 4,
                // such as 4.5, takes the store path and calls listener.
                if (number <= 4) {
                    ToastUtils.show(R.string.thank_you_rating);
                } else {
                    ToastUtils.show(R.string.plz_rate_on_playstore);
                    listener.onRatingSubmitted();
                }
                AppPrefs.setRated(true);
                dismiss();
                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Switches on the truncated rating. For example, 4.5 gives 4 and shows the comment form, 0
        // matches no case and changes nothing, and only a full 5 takes the store path.
        switch ((int) ratingBar.getRating()) {
            case 1:
            case 2:
            case 3:
            case 4:
                commentInput.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.VISIBLE);
                break;
            case 5:
                // Rate on the app store
                AppPrefs.setRated(true);
                ToastUtils.show(R.string.plz_rate_on_playstore);
                listener.onRatingSubmitted();
                dismiss();
                break;
        }
    }

    public void setListener(ConfirmRatingDialogFragment.Listener listener) {
        this.listener = listener;
    }
}
