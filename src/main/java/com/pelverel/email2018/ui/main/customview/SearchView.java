/*
 * Compound search bar inflated from view_search into this vertical LinearLayout. The constructor
 * wires each control to the single SearchListener. The text watcher, the keyboard search action
 * and the search button send the whole current query (text, type, unread, flagged, folder), while
 * the type group, check boxes and folder picker send only what changed. The folder lives in a
 * field that setFolder and a FolderSelector pick update. The options button only toggles the
 * panel, and the folder picker needs the view's context to be a FragmentActivity.
 */
package com.pelverel.email2018.ui.main.customview;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mail.emailapp.emaillite.R;

/**
 * Search bar of the search screen: back control, text field (keyboard search action), search
 * button and an options panel with the search type (0 all, 1 sender, 2 recipients, 3 subject),
 * unread and flagged toggles and the folder to search in (picked with FolderSelector).
 * Every change is reported to the SearchListener.
 */
public class SearchView extends LinearLayout {

    private EditText searchInput;
    private View optionsPanel;
    private RadioGroup searchTypeGroup;
    private CheckBox unreadCheck;
    private CheckBox flaggedCheck;
    private TextView folderText;

    private String folder;
    private SearchListener listener;

    public SearchView(Context context) {
        // Delegates with null attributes, so instances created in code get the same inflation and
        // wiring as inflated ones.
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot true the layout's views become children of this view, which is what
        // lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_search, this, true);
        searchInput = findViewById(R.id.edt_search);
        optionsPanel = findViewById(R.id.layout_search_options);
        searchTypeGroup = findViewById(R.id.rg_search_type);
        unreadCheck = findViewById(R.id.cb_search_unread);
        flaggedCheck = findViewById(R.id.cb_search_flagged);
        folderText = findViewById(R.id.tv_search_folder);

        // Every listener call is null-checked because events can fire before setListener is called
        // or after it was set to null.
        findViewById(R.id.btn_search_back).setOnClickListener(v -> {
            if (listener != null) listener.onBackClicked();
        });
        findViewById(R.id.btn_search_go).setOnClickListener(v -> {
            if (listener != null) listener.onSearch(getSearchString(), getSearchType(),
                    isUnreadChecked(), isFlaggedChecked(), folder);
        });
        // Flips between VISIBLE and GONE; GONE also gives back the panel's space.
        findViewById(R.id.btn_search_options).setOnClickListener(v ->
                optionsPanel.setVisibility(optionsPanel.getVisibility() == VISIBLE ? GONE : VISIBLE));
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for other actions leaves them to the default editor handling; true
            // marks the search action as consumed.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            if (listener != null) listener.onSearchFromKeyboard(getSearchString(), getSearchType(),
                    isUnreadChecked(), isFlaggedChecked(), folder);
            return true;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, programmatic setText included, so the listener sees each
                // step: typing "abc" reports "a", "ab", then "abc".
                if (listener != null) listener.onSearchTextChanged(getSearchString(), getSearchType(),
                        isUnreadChecked(), isFlaggedChecked(), folder);
            }
        });
        // Reports getSearchType's code (0 to 3), not the radio button id.
        searchTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (listener != null) listener.onSearchTypeChanged(getSearchType());
        });
        unreadCheck.setOnCheckedChangeListener((button, checked) -> {
            if (listener != null) listener.onUnreadChanged(checked);
        });
        flaggedCheck.setOnCheckedChangeListener((button, checked) -> {
            if (listener != null) listener.onFlaggedChanged(checked);
        });
        folderText.setOnClickListener(v -> chooseFolder());
    }

    private void chooseFolder() {
        // Starts from the folder shown here, which is null until setFolder or a pick sets it; then
        // nothing is checked in the dialog.
        FolderSelector selector = FolderSelector.newInstance(folder);
        selector.setOnFolderSelectedListener(selected -> {
            setFolder(selected);
            if (listener != null) listener.onFolderChanged(selected);
        });
        // This cast throws unless the view's context is itself a FragmentActivity.
        selector.show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        // Fires the text watcher, so text set here also reaches onSearchTextChanged.
        searchInput.setText(text);
    }

    public String getSearchString() {
        return searchInput.getText().toString();
    }

    public int getSearchType() {
        // Sender, recipient and subject map to 1, 2 and 3. No checked button (id -1) or any other
        // id gives 0, the search over all fields.
        switch (searchTypeGroup.getCheckedRadioButtonId()) {
            case R.id.rb_search_sender:
                return 1;
            case R.id.rb_search_recipient:
                return 2;
            case R.id.rb_search_subject:
                return 3;
            default:
                return 0;
        }
    }

    public boolean isUnreadChecked() {
        return unreadCheck.isChecked();
    }

    public boolean isFlaggedChecked() {
        return flaggedCheck.isChecked();
    }

    public String getFolder() {
        return folder;
    }

    /** Shows the folder without reporting it: only a folder picked here calls onFolderChanged. */
    public void setFolder(String folder) {
        this.folder = folder;
        // The label comes from the search_folder string resource, with the folder as its format
        // argument.
        folderText.setText(getContext().getString(R.string.search_folder, folder));
    }

    public void closeOptions() {
        optionsPanel.setVisibility(GONE);
    }

    public interface SearchListener {
        void onSearchTextChanged(String keyword, int searchType, boolean unRead, boolean flagged, String folder);

        void onSearch(String keyword, int searchType, boolean unRead, boolean flagged, String folder);

        void onSearchFromKeyboard(String keyword, int searchType, boolean unRead, boolean flagged, String folder);

        void onBackClicked();

        void onSearchTypeChanged(int type);

        void onUnreadChanged(boolean unread);

        void onFlaggedChanged(boolean flagged);

        void onFolderChanged(String folder);
    }
}
