/*
 * Search screen built on MailFragment whose SearchView reports the keyword, a field type, unread
 * and flagged flags, and a folder. A confirmed search runs a server query through
 * MailSyncHelper.searchEmails. The results are not shown directly; listMailsCallback saves them
 * with processAndSaveEmails. The list is redrawn when SearchViewModel.searchResults or
 * Email.dataChanged emits into onDataChanged. Text and option changes only update
 * SearchViewModel's LiveData fields. setupListeners must have run before any search, because
 * searchEmails passes listMailsCallback.
 */
package com.pelverel.email2018.ui.main;

import android.arch.lifecycle.ViewModelProviders;
import android.text.TextUtils;

import butterknife.BindView;

import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.ui.main.customview.SearchView;
import com.pelverel.email2018.ui.main.viewmodel.SearchViewModel;
import com.pelverel.email2018.util.AppLogger;
import com.pelverel.email2018.util.AppPrefs;
import com.pelverel.email2018.util.ClickGuard;
import com.pelverel.email2018.util.NetworkUtils;
import com.pelverel.email2018.util.ToastUtils;
import com.mail.emailapp.emaillite.R;

import java.util.List;

public class SearchFragment extends MailFragment implements SearchView.SearchListener {

    @BindView(R.id.search_view)
    public SearchView searchView;

    private SearchViewModel viewModel;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    public String getFolder() {
        // Read from the shared main view model, so it can differ from the search view's folder
        // after the user picks another folder in the search options.
        return getMainViewModel().selectedFolder.getValue();
    }

    @Override
    protected int getPageSize() {
        return getMainViewModel().pageSize;
    }

    @Override
    protected void initViews() {
        super.initViews();
        hideKeyboard();
    }

    @Override
    protected void clearSearch() {
        // Resets isLoaded and empties the text; the view model's criteria keep their values.
        isLoaded = false;
        searchView.setText("");
    }

    @Override
    protected void setupListeners() {
        searchView.setListener(this);
        listMailsCallback = new ResultCallback<List<Email>>() {
            @Override
            public void onSuccess(List<Email> result) {
                // Results arriving after the fragment is detached are dropped, and so is the
                // hideLoading call.
                if (isAdded()) {
                    AppLogger.log("MailFragment getListMails onSuccess ",
                            result.size(), getFolder());
                    // Saves under the search view's folder rather than getFolder(); false skips
                    // the confirmAccount step before the insert.
                    MailSyncHelper.processAndSaveEmails(searchView.getFolder(), result, false);
                    hideLoading();
                }
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                AppLogger.log("MailFragment getListMails onFailure",
                        getFolder(), message);
                hideLoading();
            }
        };
        // Pull-to-refresh clears the adapter and stops the spinner at once, then repeats the
        // current query; when offline the list stays empty after the toast.
        mSwipeRefresh.setOnRefreshListener(() -> refreshSearch());
    }

    private void refreshSearch() {
        mailAdapter.reset();
        mSwipeRefresh.setRefreshing(false);
        searchView.closeOptions();
        if (!NetworkUtils.isConnected()) {
            ToastUtils.show(R.string.msg_please_check_internet_connect);
            return;
        }
        searchEmails(searchView.getSearchString(),
                searchView.getSearchType(), searchView.isUnreadChecked(),
                searchView.isFlaggedChecked(), searchView.getFolder());
    }

    @Override
    protected void setupViewModel() {
        // Later folder changes reach only the search view; viewModel.folder is set once here and
        // again in onFolderChanged.
        getMainViewModel().selectedFolder.observe(this, this::applyFolder);
        searchView.setFolder(getFolder());
        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
        viewModel.folder.setValue(getFolder());
        viewModel.searchResults.observe(this, this::onDataChanged);
        Email.dataChanged.observe(this, this::onDataChanged);
    }

    private void applyFolder(String folder) {
        searchView.setFolder(folder);
    }

    @Override
    public void onSearchTextChanged(String keyword, int searchType,
                                    boolean unRead, boolean flagged, String folder) {
        // Only the keyword is forwarded while typing; the other arguments are ignored here.
        viewModel.keyword.setValue(keyword);
    }

    @Override
    public void onSearch(String keyword, int searchType, boolean unRead,
                         boolean flagged, String folder) {
        // Same path as the keyboard search, which only adds a log line.
        searchEmails(keyword, searchType, unRead, flagged, folder);
    }

    @Override
    public void onSearchFromKeyboard(String keyword, int searchType,
                                     boolean unRead, boolean flagged, String folder) {
        AppLogger.log("SearchFragment onClickSearchIconFromKeyboard searchEmailsFromServer");
        searchEmails(keyword, searchType, unRead, flagged, folder);
    }

    private void searchEmails(String keyword, int searchType, boolean unRead,
                              boolean flagged, String folder) {
        // A null or empty keyword stops with a toast before the network check, so no loading
        // indicator appears.
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.show(getString(R.string.plz_input_text_to_search));
            return;
        }
        if (!NetworkUtils.isConnected()) {
            ToastUtils.show(R.string.msg_please_check_internet_connect);
            return;
        }
        // The loading indicator is cleared only by listMailsCallback, on success or failure.
        showLoading();
        MailSyncHelper.searchEmails(keyword, searchType, unRead, flagged, folder, listMailsCallback);
        searchView.closeOptions();
        ClickGuard.hideKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        ClickGuard.hideKeyboard(getActivity());
    }

    @Override
    public void onBackClicked() {
        getActivity().onBackPressed();
        ClickGuard.hideKeyboard(getActivity());
    }

    @Override
    public void onSearchTypeChanged(int type) {
        // Each option change clears the shown results before updating the matching LiveData.
        resetResults();
        viewModel.searchType.setValue(type);
    }

    @Override
    public void onUnreadChanged(boolean unread) {
        resetResults();
        viewModel.unreadOnly.setValue(unread);
    }

    @Override
    public void onFlaggedChanged(boolean flagged) {
        resetResults();
        viewModel.flaggedOnly.setValue(flagged);
    }

    @Override
    public void onFolderChanged(String folder) {
        resetResults();
        viewModel.folder.setValue(folder);
    }

    public void hideKeyboard() {
        AppPrefs.hideKeyboard(getActivity());
    }

    public boolean handleBackPress() {
        ((MainActivity) getActivity()).closeSearch();
        return false;
    }
}
