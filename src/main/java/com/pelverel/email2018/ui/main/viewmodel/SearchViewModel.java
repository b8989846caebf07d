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
    public MutableLiveData<Integer> searchType;

    public MutableLiveData<Boolean> unreadOnly;

    public MutableLiveData<Boolean> flaggedOnly;

    public MutableLiveData<String> folder;

    public MutableLiveData<String> keyword;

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
        searchType = new MutableLiveData<>();
        unreadOnly = new MutableLiveData<>();
        flaggedOnly = new MutableLiveData<>();
        folder = new MutableLiveData<>();
        results = new MutableLiveData<>();
        keyword = new MutableLiveData<>();
        searchResults = new MediatorLiveData<>();
        searchTrigger = new MediatorLiveData<>();

        // keyword gets no starting value, unlike the other four criteria.
        searchType.setValue(0);
        unreadOnly.setValue(false);
        flaggedOnly.setValue(false);
        folder.setValue("");
    }

    /** Called when search criteria are changed.  Triggers a new search. */
    private void onSearchTypeChanged(Integer newValue) {
        searchTrigger.setValue(true);
    }

    /** Builds and returns a fully-wired results query based on all the user input filters. */
    private LiveData<List<Email>> buildResults() {

        // The trigger is only used internally: any change of the search criteria runs the search again.
        searchTrigger.addSource(this.searchType, this::onSearchTypeChanged);
        searchTrigger.addSource(this.unreadOnly, this::onUnreadOnlyChanged);
        searchTrigger.addSource(this.flaggedOnly, this::onFlaggedOnlyChanged);
        searchTrigger.addSource(this.folder, this::onFolderChanged);
        searchTrigger.addSource(this.keyword, this::onKeywordChanged);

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

    private void onFolderChanged(String folder) {
        searchTrigger.setValue(true);
    }

    private void onKeywordChanged(String keyword) {
        searchTrigger.setValue(true);
    }

    /** Runs a search of the database with the user input filters. */
    private LiveData<List<Email>> runSearch(Boolean ignored) {
        Account account = AccountManager.getCurrentAccount();
        if (isInputValid()) {
            assert (searchType != null);
            Integer searchType = this.searchType.getValue();
            assert (searchType != null);

            assert (unreadOnly.getValue() != null);
            assert (flaggedOnly.getValue() != null);

            // searchType 0 turns on all three flags; 1, 2 and 3 each turn on one, in that order;
            // any other value turns all three off. Example: 2 gives false, true, false.
            boolean searchSender = (searchType == 0) || (searchType == 1);
            boolean searchRecipient = (searchType == 0) || (searchType == 2);
            boolean searchSubject = (searchType == 0) || (searchType == 3);

            // Only reached when isInputValid passes; otherwise the method returns null.
            return EmailRepository.getInstance().searchEmails(account.getEmail(),
                    folder.getValue(),
                    keyword.getValue(),
                    searchSender,
                    searchRecipient,
                    searchSubject,
                    unreadOnly.getValue(),
                    flaggedOnly.getValue(),
                    false, -1, -1);
        }

        return null;
    }

    /** Returns true if the input filters are valid; false, otherwise. */
    private boolean isInputValid() {
        // Checks the LiveData holders first, then their current values.
        return AppPrefs.allNotNull(keyword,
                searchType,
                unreadOnly,
                folder,
                flaggedOnly)
                && AppPrefs.allNotNull(keyword.getValue(),
                searchType.getValue(),
                unreadOnly.getValue(),
                folder.getValue(),
                flaggedOnly.getValue());
    }
}
