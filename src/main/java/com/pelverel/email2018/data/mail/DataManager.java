/*
 * Restores a lost store connection with a single sign-in even when many callers ask at once.
 * connect first asks checkConnected. On false or error, reconnect queues the caller, and only the
 * first caller in the queue starts cancelAllProcessed and then signInImap on an io thread.
 * deliverAll hands the outcome to every waiter on the main thread. fetchAll builds on connect to
 * replay the offline queues.
 */
package com.pelverel.email2018.data.mail;

import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.util.AppLogger;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * The one JavaMailApi of the app. Besides the inherited calls it keeps the store of the current
 * account connected (connect), drops the caches (clearCache, reset) and replays the offline
 * work (fetchAll).
 */
public class DataManager extends JavaMailApi {

    private static DataManager instance;

    /**
     * Consumers waiting for the sign-in that connect started; a connect made while one is
     * running waits for the same result instead of signing in a second time.
     */
    private final List<Consumer<Boolean>> waitingForConnect = new ArrayList<>();

    protected DataManager() {
        super();
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Passes true to next when the store is connected. Otherwise it signs the current account in
     * again with its stored credentials and server settings and passes whether that worked; with
     * no current account it passes false. next runs on the main thread.
     */
    public void connect(final Consumer<Boolean> next) {
        checkConnected(new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean connected) {
                if (connected) {
                    deliver(next, true);
                } else {
                    reconnect(next);
                }
            }

            @Override
            public void onError(String error) {
                // An error from checkConnected is treated like a closed store, so any doubt leads
                // to a new sign-in.
                reconnect(next);
            }
        });
    }

    private void reconnect(Consumer<Boolean> next) {
        Account account = AccountManager.getCurrentAccount();
        if (AccountManager.isEmpty(account)) {
            deliver(next, false);
            return;
        }
        // Every caller is queued first; a size above 1 means a sign-in is already running, so this
        // caller only waits for its result. Example: three calls in a row leave three waiters and
        // one sign-in, and all three get the same true or false.
        waitingForConnect.add(next);
        if (waitingForConnect.size() > 1) {
            return;
        }
        // Same order as the sign-in calls: the old folders and the body fetch are closed first.
        // signInImap connects with the account's stored credentials and server settings.
        cancelAllProcessed(done -> Single.fromCallable(() -> signInImap(account))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> deliverAll(true), error -> {
                    // A failed sign-in is logged and every waiter gets false; the queue is emptied
                    // either way, so the next connect tries again.
                    AppLogger.warn("DataManager connect", error.getMessage());
                    deliverAll(false);
                }));
    }

    private void deliverAll(boolean connected) {
        // The waiters are copied and the list cleared before any is called, so a consumer that
        // calls connect again starts a new sign-in instead of joining the finished one, and its
        // add does not disturb this loop.
        List<Consumer<Boolean>> consumers = new ArrayList<>(waitingForConnect);
        waitingForConnect.clear();
        for (Consumer<Boolean> consumer : consumers) {
            deliver(consumer, connected);
        }
    }

    private static void deliver(Consumer<Boolean> next, boolean connected) {
        try {
            // Each consumer is called on its own; an exception from one is logged and the others
            // still receive their result.
            next.accept(connected);
        } catch (Exception e) {
            AppLogger.warn("DataManager connect", e.getMessage());
        }
    }

    /**
     * Forgets which bodies were already stored, so the next fetchBodies loads them again.
     */
    public void clearCache() {
        clearFetchedBodyIds();
    }

    /**
     * Stops the body fetch, closes the open folders and empties the message cache; the store
     * stays connected.
     */
    public void reset() {
        cancelAllProcessed(done -> AppLogger.info("DataManager reset", done));
    }

    /**
     * Replays the offline work of the current account once the store is connected: the outbox is
     * sent, new and changed drafts are uploaded, then the pending actions and deletes are run.
     */
    public void fetchAll() {
        connect(connected -> {
            if (connected) {
                sendOutbox(null);
                uploadDrafts(null);
                replaceDrafts(null);
                syncPendingActions(null);
                syncPendingDeletes(null);
            }
        });
    }
}
