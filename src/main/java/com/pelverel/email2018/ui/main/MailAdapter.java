/*
 * Binds Email rows for the mail list on top of BaseRecyclerAdapter, which owns the items and the
 * loading, retry and footer rows. This class supplies their layouts and holders and fills the mail
 * row. Clicks, long presses, retry taps and the selection state are handed to the Listener, so the
 * adapter keeps no selection of its own.
 */
package com.pelverel.email2018.ui.main;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.ui.base.BaseRecyclerAdapter;
import com.mail.emailapp.emaillite.R;

import java.util.List;

/**
 * Rows of the mail list: sender, subject, snippet and date, bold and marked while unread, with a
 * flag mark and a highlight while selected. The last row of a short page carries the end-of-list
 * footer.
 */
public class MailAdapter extends BaseRecyclerAdapter<Email, MailAdapter.MailViewHolder,
        MailAdapter.LoadingViewHolder, MailAdapter.RetryViewHolder> {

    /**
     * The hosting screen; it decides what a click does and which rows are selected.
     */
    private final Listener listener;

    /**
     * The list passed in is the adapter's starting data; later data arrives through the base
     * class.
     */
    public MailAdapter(List<Email> items, Listener listener) {
        super(items);
        this.listener = listener;
    }

    /**
     * Layout of an ordinary mail row.
     */
    @Override
    protected int getBasicLayoutId() {
        return R.layout.item_mail;
    }

    /**
     * Layout of the end-of-list footer row.
     */
    @Override
    protected int getFooterLayoutId() {
        return R.layout.item_mail_footer;
    }

    /**
     * Layout of the row shown after a page fails to load; tapping it calls onRetryClick.
     */
    @Override
    protected int getRetryLayoutId() {
        return R.layout.item_mail_retry;
    }

    /**
     * Layout of the spinner row shown while the next page loads.
     */
    @Override
    protected int getLoadingLayoutId() {
        return R.layout.item_mail_loading;
    }

    @Override
    public MailViewHolder createBasicViewHolder(View view) {
        return new MailViewHolder(view);
    }

    @Override
    public RetryViewHolder createRetryViewHolder(View view) {
        return new RetryViewHolder(view);
    }

    @Override
    public LoadingViewHolder createLoadingViewHolder(View view) {
        return new LoadingViewHolder(view);
    }

    /**
     * Every view is set on every bind, because recycled holders keep whatever the previous mail
     * put there.
     */
    @Override
    public void bindBasicViewHolder(MailViewHolder holder, int pos) {
        Email email = getItem(pos);
        // The sender's name, or the address when no name is known.
        holder.sender.setText(TextUtils.isEmpty(email.fromName) ? email.fromAddress : email.fromName);
        holder.subject.setText(email.subject);
        holder.snippet.setText(email.snippet);
        holder.date.setText(email.date);
        // Sender and subject share one style, so a read mail shows both in normal weight.
        int style = email.isUnRead ? Typeface.BOLD : Typeface.NORMAL;
        holder.sender.setTypeface(null, style);
        holder.subject.setTypeface(null, style);
        // INVISIBLE rather than GONE keeps the indicator's space, so the text does not shift
        // between read and unread rows.
        holder.unread.setVisibility(email.isUnRead ? View.VISIBLE : View.INVISIBLE);
        holder.flag.setVisibility(email.isFlagged ? View.VISIBLE : View.INVISIBLE);
        // The selected state is asked of the listener on every bind; the listener refreshes the
        // list when the selection changes.
        holder.itemView.setSelected(listener.isSelected(email));
        holder.itemView.setOnClickListener(v -> listener.onMailClick(email));
        // Returning true consumes the long press, so no ordinary click follows it.
        holder.itemView.setOnLongClickListener(v -> {
            listener.onMailLongClick(email);
            return true;
        });
    }

    @Override
    public void bindRetryViewHolder(RetryViewHolder holder, int pos) {
        // The whole retry row is the tap target.
        holder.itemView.setOnClickListener(v -> listener.onRetryClick());
    }

    @Override
    public void bindLoadingViewHolder(LoadingViewHolder holder, int pos) {
        // The loading row is a spinner only; it shows no data.
    }

    /**
     * Callbacks from the rows to the screen that hosts the list.
     */
    public interface Listener {
        void onMailClick(Email email);

        void onMailLongClick(Email email);

        void onRetryClick();

        /**
         * Asked once per bind to draw the row's highlight.
         */
        boolean isSelected(Email email);
    }

    /**
     * Looks up the row's views once so that binding does no view search.
     */
    static class MailViewHolder extends RecyclerView.ViewHolder {
        final TextView sender;
        final TextView subject;
        final TextView snippet;
        final TextView date;
        final View unread;
        final View flag;

        MailViewHolder(View view) {
            super(view);
            sender = view.findViewById(R.id.tv_sender);
            subject = view.findViewById(R.id.tv_subject);
            snippet = view.findViewById(R.id.tv_snippet);
            date = view.findViewById(R.id.tv_date);
            unread = view.findViewById(R.id.iv_unread);
            flag = view.findViewById(R.id.iv_flag);
        }
    }

    /**
     * Holds the spinner row; it has no views to bind.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the retry row; its tap is wired in bindRetryViewHolder.
     */
    static class RetryViewHolder extends RecyclerView.ViewHolder {
        RetryViewHolder(View view) {
            super(view);
        }
    }
}
