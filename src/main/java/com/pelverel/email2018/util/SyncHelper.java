/*
 * A single entry point for work on reconnection, which hands everything to MailActions.fetchAll
 * and starts nothing else beside it.
 */
package com.pelverel.email2018.util;

import com.pelverel.email2018.ui.main.MailActions;

/**
 * Runs when the connection returns (BaseActivity): the work stored while offline is sent. No folder
 * fetch runs beside it: a fetch clears JavaMailApi's disposables (cancelling the pending-action and
 * pending-delete replays) and would save the server's state from before the replay.
 */
public class SyncHelper {

    public static void sync() {
        // outbox, drafts, pending actions and pending deletes
        MailActions.fetchAll();
    }
}
