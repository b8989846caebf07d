package com.pelverel.email2018.ui.main.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;

import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.util.AppPrefs;

import java.util.List;

/**
 * Runs an email search over the current account whenever any of five criteria changes.
 */
public class SearchViewModel extends AndroidViewModel {

    // ----------------INPUT - OUTPUT----------------------
    public MutableLiveData<Integer> filterType;

    public MutableLiveData<Boolean> unreadOnly;

    public MutableLiveData<Boolean> flaggedOnly;

    public MutableLiveData<String> keyword;

    public MutableLiveData<String> sender;

    public MediatorLiveData<List<Email>> searchResults;

    private LiveData<List<Email>> results;

    /** Fires whenever one of the search criteria changes. */
    private MediatorLiveData<Boolean> searchTrigger;

    public SearchViewModel(Application application) {
        super(application);
        // Fields must exist before buildResults registers each of them as a source; the results
        // value set in initFields is then replaced.
        initFields();
        results = buildResults();
        searchResults.addSource(results, searchResults::setValue);
    }

    // ----------EXPLICIT INTERNAL IMPLEMENTATIONS---------------------

    /** Initializes the fields. */
    private void initFields() {
        filterType = new MutableLiveData<>();
        unreadOnly = new MutableLiveData<>();
        flaggedOnly = new MutableLiveData<>();
        keyword = new MutableLiveData<>();
        results = new MutableLiveData<>();
        sender = new MutableLiveData<>();
        searchResults = new MediatorLiveData<>();
        searchTrigger = new MediatorLiveData<>();

        // sender gets no starting value, unlike the other four criteria.
        filterType.setValue(0);
        unreadOnly.setValue(false);
        flaggedOnly.setValue(false);
        keyword.setValue("");
    }

    /** Called when search criteria are changed.  Triggers a new search. */
    private void onFilterTypeChanged(Integer newValue) {
        searchTrigger.setValue(true);
    }

    /** Builds and returns a fully-wired results query based on all the user input filters. */
    private LiveData<List<Email>> buildResults() {

        // The trigger is only used internally: any change of the search criteria runs the search again.
        searchTrigger.addSource(this.filterType, this::onFilterTypeChanged);
        searchTrigger.addSource(this.unreadOnly, this::onUnreadOnlyChanged);
        searchTrigger.addSource(this.flaggedOnly, this::onFlaggedOnlyChanged);
        searchTrigger.addSource(this.keyword, this::onKeywordChanged);
        searchTrigger.addSource(this.sender, this::onSenderChanged);

        return Transformations.switchMap(searchTrigger, this::runSearch);
    }

    /**
     * Like the other change handlers, the new value is ignored; runSearch reads every criterion
     * itself.
     */
    private void onUnreadOnlyChanged(Boolean unreadOnly) {
        searchTrigger.setValue(true);
    }

    private void onFlaggedOnlyChanged(Boolean flaggedOnly) {
        searchTrigger.setValue(true);
    }

    private void onKeywordChanged(String keyword) {
        searchTrigger.setValue(true);
    }

    private void onSenderChanged(String sender) {
        searchTrigger.setValue(true);
    }

    /** Runs a search of the database with the user input filters. */
    private LiveData<List<Email>> runSearch(Boolean ignored) {
        Account account = AccountManager.getCurrentAccount();
        if (isInputValid()) {
            assert (filterType != null);
            Integer filterType = this.filterType.getValue();
            assert (filterType != null);

            assert (unreadOnly.getValue() != null);
            assert (flaggedOnly.getValue() != null);

            // filterType 0 turns on all three flags; 1, 2 and 3 each turn on one, in that order;
            // any other value turns all three off. Example: 2 gives false, true, false.
            boolean includeAttachmentFragment = (filterType == 0) || (filterType == 1);
            boolean includeSent1 = (filterType == 0) || (filterType == 2);
            boolean includeSent2 = (filterType == 0) || (filterType == 3);

            // Only reached when isInputValid passes; otherwise the method returns null.
            return EmailRepository.getInstance().searchEmails(account.getEmail(),
                    keyword.getValue(),
                    sender.getValue(),
                    includeAttachmentFragment,
                    includeSent1,
                    includeSent2,
                    unreadOnly.getValue(),
                    flaggedOnly.getValue(),
                    false, -1, -1);
        }

        return null;
    }

    /** Returns true if the input filters are valid; false, otherwise. */
    private boolean isInputValid() {
        // Checks the LiveData holders first, then their current values.
        return AppPrefs.allNotNull(sender,
                filterType,
                unreadOnly,
                keyword,
                flaggedOnly)
                && AppPrefs.allNotNull(sender.getValue(),
                filterType.getValue(),
                unreadOnly.getValue(),
                keyword.getValue(),
                flaggedOnly.getValue());
    }
}
