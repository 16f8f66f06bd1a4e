/*
 * Replays the login with the credentials held in TMReference and, on success, writes the returned
 * token and token type into the stored session before calling the listener; a failure only calls
 * onRefreshFailed. instance() builds a new object for each listener.
 */
package com.obritor.obritor.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;

/**
 * Signs in again with the stored email and password when the server has dropped the session.
 */
public class RefreshTokenUtil {

    public interface OnReLoginListener {
        void onRefreshSuccess();

        void onRefreshFailed();
    }

    private final OnReLoginListener mListener;

    public static RefreshTokenUtil instance(OnReLoginListener listener) {
        return new RefreshTokenUtil(listener);
    }

    private RefreshTokenUtil(OnReLoginListener listener) {
        mListener = listener;
    }

    public void refreshToken(Activity context) {
        LoginUtil.login(context, TMReference.instance().getLoginEmail(), TMReference.instance().getLoginPwd(),
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // arg1 carries the result code; on success obj is taken as the UserItem.
                        if (msg.arg1 == MobileWebApi.SUCCESS) {
                            UserItem user = (UserItem) msg.obj;
                            ObriTorApplication app = ObriTorApplication.instance();
                            // The viewed user shares the new token only while it is the signed-in
                            // user; another account keeps the token it was given.
                            if (String.valueOf(app.currentUser().userName).equals(app.viewUser().userName)) {
                                TMReference.instance().saveVToken(user.userToken);
                                TMReference.instance().saveVType(user.tokenType);
                            }
                            TMReference.instance().saveCToken(user.userToken);
                            TMReference.instance().saveCType(user.tokenType);
                            // The listener runs only after both token pairs are saved, so it can
                            // rely on the stored session being current.
                            mListener.onRefreshSuccess();
                        } else {
                            mListener.onRefreshFailed();
                        }
                    }
                });
    }
}
