/*
 * Looks up one email by id and owner address through the repository singleton and passes each
 * value the lookup emits into mailData, which screens observe. Factory carries the id, owner
 * address and Application into the constructor.
 */
package com.pelverel.email2018.ui.main.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.data.model.Email;

public class MailDetailViewModel extends AndroidViewModel {

    private LiveData<Email> mail;

    private final MediatorLiveData<Email> mailData = new MediatorLiveData<>();

    public MailDetailViewModel(Application application, String id, String ownerMail) {
        super(application);
        // loadMail must run before addSource, since mail stays null until it is assigned here.
        loadMail(id, ownerMail);
        mailData.addSource(mail, mailData::setValue);
    }

    /**
     * Only assigns the mail field; what links a LiveData to mailData is the addSource call in the
     * constructor.
     */
    public void loadMail(String id, String ownerMail) {
        mail = EmailRepository.getInstance().findEmail(id, ownerMail);
    }

    public MediatorLiveData<Email> getMailData() {
        return mailData;
    }

    /**
     * Creates the ViewModel with the id of the mail and the address of its owner.
     */
    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        private Application application;

        private String id;

        private String ownerMail;

        public Factory(Application application, String id, String ownerMail) {
            this.application = application;
            this.id = id;
            this.ownerMail = ownerMail;
        }

        /**
         * Ignores modelClass and always builds a MailDetailViewModel from the stored arguments;
         * the unchecked cast fails at the caller if another type was requested.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new MailDetailViewModel(application, id, ownerMail);
        }
    }
}
