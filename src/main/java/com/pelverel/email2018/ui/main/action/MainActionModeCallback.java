/*
 * Drives the contextual action bar shown while emails are selected. It inflates the menu, keeps
 * the five items by position, and sets their icons and visibility from the folder type and unread
 * flag passed to the constructor. Each tap becomes the numeric action code that
 * MailActionHelper.performAction switches on, and closing the bar sends onFinish to the listener.
 */
package com.pelverel.email2018.ui.main.action;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.pelverel.email2018.util.AppLogger;
import com.pelverel.email2018.util.ClickGuard;
import com.mail.emailapp.emaillite.R;

import java.util.Arrays;

public class MainActionModeCallback implements ActionMode.Callback {

    private final int folderType;
    private final boolean unreadFlag;
    private final boolean starred;
    private ActionModeListener listener;

    private MenuItem moveItem;
    private MenuItem deleteItem;
    private MenuItem markReadItem;
    private MenuItem flagItem;
    private MenuItem unlikeItem;

    public MainActionModeCallback(int type, boolean unreadFlag, boolean starred, ActionModeListener listener) {
        this.folderType = type;
        this.listener = listener;
        this.unreadFlag = unreadFlag;
        this.starred = starred;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_main_action_mode, menu);

        // Items are taken by index, so the menu resource must list read, move, flag, unlike and
        // delete in this order; reordering it would bind the wrong items.
        markReadItem = menu.getItem(0);
        moveItem = menu.getItem(1);
        flagItem = menu.getItem(2);
        unlikeItem = menu.getItem(3);
        deleteItem = menu.getItem(4);

        // Both steps rely on the items cached just above.
        refreshIcons();
        updateMenuVisibility();

        return true;
    }

    // Hides the items that do not apply to the current folder type.
    private void updateMenuVisibility() {
        // The delete item is never hidden; each of the other four is hidden for types 4 and 6.
        updateMoveItem();
        updateMarkReadItem();
        updateFlagItem();
        updateUnlikeItem();
    }

    private void updateMarkReadItem() {
        boolean show = !Arrays.asList(4, 6).contains(folderType);
        ClickGuard.setVisible(show, markReadItem);
    }

    private void updateMoveItem() {
        boolean show = !Arrays.asList(4, 6).contains(folderType);
        ClickGuard.setVisible(show, moveItem);
    }

    private void updateFlagItem() {
        boolean show = !Arrays.asList(4, 6).contains(folderType);
        ClickGuard.setVisible(show, flagItem);
    }


    private void updateUnlikeItem() {
        // The spam item is also hidden for type 2, where read, move, flag and delete stay visible.
        boolean show = !Arrays.asList(4, 6, 2).contains(folderType);
        ClickGuard.setVisible(show, unlikeItem);
    }

    private void refreshIcons() {
        setReadIcon(unreadFlag);
        // Type 3, the spam folder in MailActionHelper, gets the yellow icon.
        setUnlikeIcon(folderType == 3);
    }

    private void setUnlikeIcon(boolean unlikeIcon) {
        if (unlikeItem != null) {
            unlikeItem.setIcon(unlikeIcon ? R.drawable.ic_unlike_yellow : R.drawable.ic_unlike);
        }
    }

    /**
     * The null check lets this run before onCreateActionMode has cached the item, in which case
     * the call is ignored; true shows the mark-unread icon.
     */
    public void setReadIcon(boolean readIcon) {
        if (markReadItem != null) {
            markReadItem.setIcon(readIcon ? R.drawable.ic_mark_unread : R.drawable.ic_mark_read);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Codes sent: read 1, move 2, flag 3, spam 4, delete 5; any other item returns false, so
        // the click is not consumed.
        switch (item.getItemId()) {
            case R.id.action_move:
                listener.onActionSelected(2);
                return true;
            case R.id.action_delete:
                listener.onActionSelected(5);
                return true;
            case R.id.action_read:
                listener.onActionSelected(1);
                return true;
            case R.id.action_flag:
                listener.onActionSelected(3);
                return true;

            case R.id.action_unlike:
                listener.onActionSelected(4);
                return true;

        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        AppLogger.log("MainActionModeCallback onDestroyActionMode");
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells ActionMode the menu was not changed, since all setup happens in
        // onCreateActionMode.
        return false;
    }

    public interface ActionModeListener {
        void onActionSelected(int action);

        void onFinish();
    }
}
