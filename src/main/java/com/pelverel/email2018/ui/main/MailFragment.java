/*
 * Lists the mail of the folder chosen in the activity-wide MainViewModel. Each folder change
 * resets paging, binds a per-folder MailListViewModel and starts a load. Loads and pages only save
 * to local storage through MailSyncHelper; the rows reach the adapter through the LiveData
 * observer in onDataChanged, which also starts the body fetches. The scroll listener drives
 * paging, gated by isLoaded, hasMore and loadingMore. The selection lives in
 * MainViewModel.selectedEmails, keyed by messageId and shared with the action mode, whose actions
 * go through MailActionHelper.
 */
package com.pelverel.email2018.ui.main;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.pelverel.email2018.common.MailFilter;
import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.mail.DataManager;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.ui.base.BaseFragment;
import com.pelverel.email2018.ui.detail.MailDetailActivity;
import com.pelverel.email2018.ui.main.action.MailActionHelper;
import com.pelverel.email2018.ui.main.action.MainActionModeCallback;
import com.pelverel.email2018.ui.main.viewmodel.MailListViewModel;
import com.pelverel.email2018.ui.main.viewmodel.MainViewModel;
import com.mail.emailapp.emaillite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mail list of the selected folder. The server's pages are stored locally and the rows come from
 * MailListViewModel, narrowed by its filter. Scrolling to the end loads the next page; a long
 * press starts the selection and its action mode, a tap opens the mail.
 */
public class MailFragment extends BaseFragment implements MailAdapter.Listener,
        MainActionModeCallback.ActionModeListener {

    /**
     * Bound by ButterKnife in onCreateView and cleared in onDestroyView.
     */
    @BindView(R.id.swipe_refresh)
    public SwipeRefreshLayout mSwipeRefresh;

    @BindView(R.id.recycler_view)
    public RecyclerView mRecyclerView;

    /**
     * Created in initViews; every other step that touches the list assumes it exists.
     */
    protected MailAdapter mailAdapter;

    /**
     * True once the first page of the folder has arrived; load-more waits for it.
     */
    protected boolean isLoaded;

    /**
     * Created in setupListeners and used by both kinds of full load, the unfiltered sync and the
     * filtered load.
     */
    protected ResultCallback<List<Email>> listMailsCallback;

    /**
     * Null until MainViewModel first delivers a folder.
     */
    private String folder;

    private MailListViewModel mailListViewModel;

    private Unbinder unbinder;

    private ActionMode actionMode;

    /**
     * Cleared once a page comes back empty; only a folder change resets it.
     */
    private boolean hasMore = true;

    /**
     * Set while a next page is on its way, and while the retry row waits for a tap.
     */
    private boolean loadingMore;

    /**
     * Handles a next-page result. It only stores the mails; the new rows arrive through
     * onDataChanged.
     */
    private final ResultCallback<List<Email>> nextPageCallback = new ResultCallback<List<Email>>() {
        @Override
        public void onSuccess(List<Email> result) {
            // Skips all work once the fragment is detached, because the adapter and views may be
            // gone.
            if (isAdded()) {
                loadingMore = false;
                // An empty page means the end was reached, so no further page is requested.
                hasMore = !result.isEmpty();
                mailAdapter.stopLoadingMore();
                MailSyncHelper.processAndSaveEmails(getFolder(), result, false);
            }
        }

        // loadingMore stays set, so scrolling does not ask again; the retry row and onRetryClick
        // take over.
        @Override
        public void onFailure(String message) {
            if (isAdded()) {
                mailAdapter.onLoadFailed();
            }
        }
    };

    /**
     * Closes the action mode after an action changed the mails, which also clears the selection
     * through onFinish.
     */
    private final MailActionHelper.ActionCallback actionCallback = new MailActionHelper.ActionCallback() {
        @Override
        public void onItemsChanged(List<Email> results) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // The unbinder is kept so that onDestroyView can drop the view references.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the adapter must exist before the listeners use it, and setupViewModel
        // may load a folder at once.
        initViews();
        setupListeners();
        setupViewModel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields, so no view callback may use them after this point.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A delete or move still offering undo is committed when the screen goes away.
        MailActionHelper.dismissSnackbar();
    }

    protected int getLayoutId() {
        return R.layout.fragment_mail;
    }

    /**
     * The folder this list was last set to.
     */
    public String getFolder() {
        return folder;
    }

    /**
     * The number of mails the list holds: the offset of the next page, and what a refresh reloads.
     */
    protected int getPageSize() {
        // Serves as the offset of the next page: with 50 rows held, the next page is requested
        // from 50.
        return mailAdapter.getDataSize();
    }

    public MainViewModel getMainViewModel() {
        // Scoped to the activity, so the folder, page size and selection are shared with its other
        // screens.
        return ViewModelProviders.of(getActivity()).get(MainViewModel.class);
    }

    protected void initViews() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts empty; rows arrive only through onDataChanged.
        mailAdapter = new MailAdapter(new ArrayList<>(), this);
        mRecyclerView.setAdapter(mailAdapter);
    }

    /**
     * The list starts over: nothing loaded, no rows.
     */
    protected void clearSearch() {
        // isLoaded must be false so that load-more waits for the new folder's first page.
        isLoaded = false;
        resetResults();
    }

    protected void setupListeners() {
        // Created here rather than as a field so that it exists before showFolder runs its first
        // load.
        listMailsCallback = new ResultCallback<List<Email>>() {
            @Override
            public void onSuccess(List<Email> result) {
                if (isAdded()) {
                    MailSyncHelper.processAndSaveEmails(getFolder(), result, false);
                    // Set only after the mails are saved, so the scroll listener cannot page
                    // before the first result.
                    isLoaded = true;
                    hideLoading();
                }
            }

            @Override
            public void onFailure(String message) {
                if (isAdded()) {
                    hideLoading();
                }
            }
        };
        // Pull-to-refresh reloads the current folder and filter.
        mSwipeRefresh.setOnRefreshListener(this::loadMails);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The cast holds because initViews installs a LinearLayoutManager.
                int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Only the unfiltered list has pages; a filter loads all its mail at once.
                if (isLoaded && hasMore && !loadingMore && mailListViewModel.filterType.getValue() == MailFilter.ALL
                        && last != RecyclerView.NO_POSITION && last == mailAdapter.getItemCount() - 1) {
                    // Posted: the adapter may not change while the list is laid out.
                    loadingMore = true;
                    // Posted, so the adapter changes outside the current layout pass; loadingMore
                    // is set first so further scroll events do nothing meanwhile.
                    recyclerView.post(() -> fetchNextPage());
                }
            }
        });
    }

    protected void setupViewModel() {
        // Fires once on subscribe when a folder is already set, and again on each change.
        getMainViewModel().selectedFolder.observe(this, this::showFolder);
    }

    private void showFolder(String folder) {
        this.folder = folder;
        clearSearch();
        if (mailListViewModel != null) {
            // Stops the previous folder's rows from reaching the adapter after the switch.
            mailListViewModel.getEmailsData().removeObservers(this);
        }
        // One MailListViewModel per folder, as its rows are bound to the folder it was made for.
        mailListViewModel = ViewModelProviders.of(this,
                new MailListViewModel.Factory(getActivity().getApplication(), folder, 0))
                .get(folder, MailListViewModel.class);
        // Rows of the new folder now reach onDataChanged.
        mailListViewModel.getEmailsData().observe(this, this::onDataChanged);
        loadMails();
    }

    /**
     * Shows only the mails the filter lets through, and asks the server for them.
     */
    public void setFilter(MailFilter filter) {
        mailListViewModel.filterType.setValue(filter);
        loadMails();
    }

    private void loadMails() {
        showLoading();
        // ALL syncs the folder up to the current page size; any other filter loads that filter's
        // mails by type.
        MailFilter filter = mailListViewModel.filterType.getValue();
        if (filter == MailFilter.ALL) {
            MailSyncHelper.syncEmails(getFolder(), getPageSize(), AccountManager.getCurrentAccount(), listMailsCallback);
        } else {
            MailSyncHelper.loadEmailsByType(filter, getFolder(), listMailsCallback);
        }
    }

    private void fetchNextPage() {
        // The spinner row appears before the request is sent, and stopLoadingMore removes it on
        // success.
        mailAdapter.startLoadingMore();
        MailSyncHelper.fetchNextPage(getFolder(), getPageSize(), AccountManager.getCurrentAccount(), nextPageCallback);
    }

    public void onDataChanged(List<Email> emails) {
        mailAdapter.setItems(emails);
        // Publishes the row count to MainViewModel so that its other users see the current page
        // size.
        getMainViewModel().pageSize = getPageSize();
        // Bodies, and with them the snippets, of the listed mails load in the background. The
        // fetched marks are rebuilt from the rows first: a body overwritten by a save of an older
        // copy of its row is then asked for again.
        MailActions.clearCache();
        MailActions.markFetchedBodies(emails);
        MailActions.fetchBodies(emails, getFolder());
    }

    protected void resetResults() {
        hasMore = true;
        loadingMore = false;
        mailAdapter.reset();
    }

    protected void showLoading() {
        mSwipeRefresh.setRefreshing(true);
    }

    protected void hideLoading() {
        mSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onMailClick(Email email) {
        // While the action mode is on, a tap changes the selection instead of opening the mail.
        if (actionMode != null) {
            toggleSelection(email);
            return;
        }
        Intent intent = new Intent(getActivity(), MailDetailActivity.class);
        // Passes the two values that MailDetailActivity uses to find the row.
        intent.putExtra(MailDetailActivity.EXTRA_EMAIL_ID, email.messageId);
        intent.putExtra(MailDetailActivity.EXTRA_OWNER, email.accountEmail);
        startActivity(intent);
    }

    @Override
    public void onMailLongClick(Email email) {
        // Toggled before the action mode starts, so its menu opens with this mail already
        // selected.
        toggleSelection(email);
        if (actionMode == null) {
            // The first selected mail decides the menu: its folder type, read and flag state.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(
                    new MainActionModeCallback(email.getType(), email.isUnRead, email.isFlagged, this));
        }
    }

    @Override
    public void onRetryClick() {
        // A failed page closed the store (JavaMailApi.emitError): connect again first, as a refresh does.
        DataManager.getInstance().connect(isOk -> fetchNextPage());
    }

    @Override
    public boolean isSelected(Email email) {
        // Selection is keyed by messageId, so a row is still shown selected after the list reloads
        // with new Email objects.
        return getSelectedEmails().containsKey(email.messageId);
    }

    private HashMap<String, Email> getSelectedEmails() {
        return getMainViewModel().selectedEmails.getValue();
    }

    private void toggleSelection(Email email) {
        // remove returns null when the mail was absent, and only then is it added, so one call
        // toggles either way.
        if (getSelectedEmails().remove(email.messageId) == null) {
            getSelectedEmails().put(email.messageId, email);
        }
        // Every visible row is redrawn because the selection highlight is computed at bind time.
        mailAdapter.notifyDataSetChanged();
        // Deselecting the last mail ends the action mode.
        if (getSelectedEmails().isEmpty() && actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onActionSelected(int action) {
        // A copy of the selection is passed, so clearing it in onFinish does not empty the list
        // the action works on.
        MailActionHelper.performAction(getContext(), getFragmentManager(), getView(), action,
                new ArrayList<>(getSelectedEmails().values()), actionCallback);
    }

    @Override
    public void onFinish() {
        // Called when the action mode ends by any path; the selection is cleared and the
        // highlights are redrawn.
        actionMode = null;
        getSelectedEmails().clear();
        mailAdapter.notifyDataSetChanged();
    }
}
