/*
 * Hosts one fragment in R.id.container: a MailFragment at start and after closeSearch, and a
 * SearchFragment while a search is open. A folder picked in FolderSelector is written to
 * MainViewModel's title and selectedFolder LiveData, and the title observer set up in onCreate
 * copies the title to the toolbar. Filter menu items reach only a shown MailFragment. Back presses
 * go to an open SearchFragment before the activity's own handling.
 */
package com.pelverel.email2018.ui.main;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.pelverel.email2018.common.MailFilter;
import com.pelverel.email2018.ui.base.BaseActivity;
import com.pelverel.email2018.ui.main.customview.FolderSelector;
import com.pelverel.email2018.ui.main.viewmodel.MainViewModel;
import com.pelverel.email2018.ui.setting.SettingsActivity;
import com.mail.emailapp.emaillite.R;

/**
 * Launcher screen: the mail list of the selected folder, replaced by the search screen while a
 * search is open. The options menu opens the search, the folder list, the list filters and the
 * settings.
 */
public class MainActivity extends BaseActivity {

    /**
     * Obtained in onCreate from ViewModelProviders, so it outlives configuration changes; every
     * method below uses it only after onCreate has run.
     */
    private MainViewModel mainViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        // Observing with the activity as lifecycle owner keeps the toolbar title equal to the
        // title LiveData, including the value the view model still holds after a rotation, with no
        // manual unregistering.
        mainViewModel.title.observe(this, this::setTitle);
        // On recreation the fragment manager restores the fragment that was already in the
        // container, so adding one here would stack a second MailFragment.
        if (savedInstanceState == null) {
            addFragment(R.id.container, new MailFragment());
        }
    }

    /**
     * The list (and an open search) follow the folder set here.
     */
    public void setSelectedFolder(String folder) {
        // LiveData.setValue must run on the main thread. Both values get the folder's full name as
        // FolderSelector reports it.
        mainViewModel.title.setValue(folder);
        mainViewModel.selectedFolder.setValue(folder);
    }

    private void chooseFolder() {
        // Passing the current folder lets the dialog check it, and a tap on that same folder makes
        // no callback.
        FolderSelector selector = FolderSelector.newInstance(mainViewModel.selectedFolder.getValue());
        selector.setOnFolderSelectedListener(this::setSelectedFolder);
        selector.show(getSupportFragmentManager(), null);
    }

    public void closeSearch() {
        // Swaps whatever the container shows for a fresh MailFragment rather than reusing an
        // earlier one.
        replaceFragment(R.id.container, new MailFragment());
    }

    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void setFilter(MailFilter filter) {
        // The search screen has its own unread and flagged options.
        if (!(getShownFragment() instanceof SearchFragment)) {
            ((MailFragment) getShownFragment()).setFilter(filter);
        }
    }

    @Override
    public void onBackPressed() {
        // An open search takes the back press itself, so back leaves the search before it can
        // leave the activity.
        if (getShownFragment() instanceof SearchFragment) {
            ((SearchFragment) getShownFragment()).handleBackPress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to mark the menu event as consumed; unknown ids fall
        // through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search:
                replaceFragment(R.id.container, new SearchFragment());
                return true;
            case R.id.action_folders:
                chooseFolder();
                return true;
            case R.id.action_settings:
                startActivityAnimated(SettingsActivity.class);
                return true;
            case R.id.filter_all:
                setFilter(MailFilter.ALL);
                return true;
            case R.id.filter_unread:
                setFilter(MailFilter.UN_READ);
                return true;
            case R.id.filter_flagged:
                setFilter(MailFilter.FLAGGED);
                return true;
            case R.id.filter_attachments:
                setFilter(MailFilter.WITH_ATTACHMENTS);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
