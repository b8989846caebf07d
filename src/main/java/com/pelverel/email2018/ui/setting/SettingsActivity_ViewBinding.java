/*
 * Connects SettingsActivity to its layout. It assigns the four bound view fields and gives each of
 * the six buttons a DebouncingOnClickListener that forwards to target.onClick. Each button is kept
 * so that unbind can detach it, and unbind reverses all of this once.
 */
package com.pelverel.email2018.ui.setting;

import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mail.emailapp.emaillite.R;

public class SettingsActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which also marks that unbinding has happened.
     */
    private SettingsActivity target;

    /**
     * Each button view is kept only so unbind can remove its listener.
     */
    private View viewEnableNotification;

    private View viewReport;

    private View viewProApp;

    private View viewRateApp;

    private View viewShareApp;

    private View viewMoreApps;

    public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws IllegalStateException when the id is missing or the view
        // has another type, so the layout must contain all four views.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolbar'", Toolbar.class);
        target.viewBannerAds = Utils.findRequiredViewAsType(source, R.id.view_banner_ads, "field 'viewBannerAds'", FrameLayout.class);
        target.tvCurrVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvCurrVersion'", TextView.class);
        target.switchNotifyNewMail = Utils.findRequiredViewAsType(source, R.id.switch_enable_notify, "field 'switchNotifyNewMail'", SwitchCompat.class);
        // One local is reused for all six buttons; each is saved to its own field before the next
        // lookup overwrites it.
        View view;
        // A missing button id throws here, and the message names onClick.
        view = Utils.findRequiredView(source, R.id.btn_enable_notification, "method 'onClick'");
        viewEnableNotification = view;
        // DebouncingOnClickListener drops further clicks on any debounced view until a reset
        // posted to the main thread runs, so a double tap reaches onClick once. onClick then
        // switches on the view id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_report, "method 'onClick'");
        viewReport = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_pro_app, "method 'onClick'");
        viewProApp = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_rate_app, "method 'onClick'");
        viewRateApp = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_share_app, "method 'onClick'");
        viewShareApp = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_more_apps, "method 'onClick'");
        viewMoreApps = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // Throws on a second call, because the first call sets target to null.
        SettingsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls the activity's view fields, then detaches and forgets each button listener, so the
        // buttons no longer hold listeners that reference the activity.
        target.mToolbar = null;
        target.viewBannerAds = null;
        target.tvCurrVersion = null;
        target.switchNotifyNewMail = null;

        viewEnableNotification.setOnClickListener(null);
        viewEnableNotification = null;
        viewReport.setOnClickListener(null);
        viewReport = null;
        viewProApp.setOnClickListener(null);
        viewProApp = null;
        viewRateApp.setOnClickListener(null);
        viewRateApp = null;
        viewShareApp.setOnClickListener(null);
        viewShareApp = null;
        viewMoreApps.setOnClickListener(null);
        viewMoreApps = null;
    }
}
