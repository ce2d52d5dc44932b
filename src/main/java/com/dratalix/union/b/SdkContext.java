package com.dratalix.union.b;

import android.content.Context;

import com.dratalix.union.open.bean.UserInfo;

/**
 * The caller's application context and the logged-in user, with one shared instance per process.
 */
public class SdkContext {
    private static SdkContext instance;
    private Context context;
    private UserInfo userInfo = new UserInfo();

    public static SdkContext getInstance() {
        synchronized (SdkContext.class) {
            if (instance == null) {
                instance = new SdkContext();
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Never null: an empty user until the caller sets the one a token reply gave.
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
