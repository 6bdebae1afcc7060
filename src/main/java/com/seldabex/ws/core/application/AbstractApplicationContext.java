package com.seldabex.ws.core.application;

import com.seldabex.authentication.userdetails.User;
import com.seldabex.ws.core.user.UserFilter;

import java.io.File;

/**
 * Provides common features as an ApplicationContext which, implementing classes
 * may/will share.
 *
 * The single common feature is the 'user' which is retrieved
 * from a thread local maintained in UserFilter
 *
 */
public abstract class AbstractApplicationContext implements ApplicationContext {


    public abstract void setApplicationAttribute(String key, Object value);
    public abstract Object getApplicationAttribute(String key);
    public abstract String getOperationName();

    /**
     * Returns whatever UserFilter put in CURRENT_AUTH for this thread. It is null if no user was
     * established for the request, if authentication failed, or after the filter has cleared it.
     */
    public User getUser() {
        return ((User)UserFilter.CURRENT_AUTH.get());
    }

    public abstract Attachment[] receiveAttachments();
    public abstract void sendAttachment(Attachment attachment);
    public abstract void sendAttachment(String contentType, File content);
}
