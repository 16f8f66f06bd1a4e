/*
 * Runs the login chain and reports its outcome through OnLoginListener. triggerLogin requests a
 * token; on success it stores the credentials and sets the user as current and view user.
 * fetchUserType then picks a permission fetch for admins or a role fetch for others, and either
 * one continues to fetchUserPSAccount, which ends with onTimeToHideLogin and onLaunchActivity. The
 * singleton's listener is replaced on every instance() call, so a chain already running reports to
 * the latest listener.
 */
package com.obritor.obritor.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;

import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.LoginModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginUtil {

    public interface OnLoginListener {
        void onLoginWrong(boolean isCancelled);

        void onTimeToHideLogin();

        void onLaunchActivity();
    }

    private OnLoginListener mListener;
    private static LoginUtil sInstance;

    public static LoginUtil instance(OnLoginListener listener) {
        if (null == sInstance) {
            sInstance = new LoginUtil(listener);
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    private LoginUtil(OnLoginListener listener) {
        mListener = listener;
    }

    public void triggerLogin(final Activity context, final String mail,
                             final String pwd) {
        // The no-argument Handler binds to the calling thread's Looper, so triggerLogin needs a
        // thread that has one, such as the main thread; each later handler is built the same way,
        // on that thread.
        login(context, mail, pwd, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    TMReference.instance().saveLoginEmail(mail);
                    TMReference.instance().saveLoginPwd(pwd);
                    TMReference.instance().resetStatus();
                    UserItem user = (UserItem) msg.obj;
                    user.userName = mail;
                    ObriTorApplication.instance().setCurrentUser(user);
                    ObriTorApplication.instance().setViewUser(user);
                    fetchUserType(context);
                } else {
                    // login failed
                    TMReference.instance().clearAll();
                    mListener.onLoginWrong(msg.arg1 == MobileWebApi.CANCELLED);
                }
            }
        });
    }

    /**
     * Requests a token for the app's client and the given email and password (RefreshTokenUtil
     * uses it too).
     */
    static void login(Activity context, String mail, String pwd, Handler handler) {
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String value = String.format("%s:%s", Constants.APP_ID,
                Constants.APP_SECRET);
        value = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
        // Base64.DEFAULT wraps lines and ends with a newline; removing them keeps the header value
        // on one line.
        value = value.replace("\n", "");
        value = String.format("Basic %s", value);
        headers.add(new Pair<String, String>("Authorization", value));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("scope", "application:tm-ui");
        params.put("username", mail);
        params.put("password", pwd);
        params.put("grant_type", "password");
        LoginModel.login(context, handler, headers, params);
    }

    private void fetchUserType(final Activity context) {
        final UserItem currentUser = ObriTorApplication.instance()
                .currentUser();
        LoginModel.fetchUserType(context, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    boolean isAdmin = (Boolean) msg.obj;
                    currentUser.isAdmin = isAdmin;
                    TMReference.instance().saveCAdmin(isAdmin);
                    // Only admins clear read-only here and go on to fetch permissions; other users
                    // fetch their role, and read-only keeps its current value.
                    if (isAdmin) {
                        TMReference.instance().setIsReadOnly(false);
                        fetchUserRoleOrPermission(context, false);
                    } else {
                        fetchUserRoleOrPermission(context, true);
                    }
                } else {
                    // A failed type lookup hides the login and reports a non-cancel error; unlike
                    // the token failure, TMReference is not cleared.
                    mListener.onTimeToHideLogin();
                    mListener.onLoginWrong(false);
                }
            }
        }, currentUser.userToken);
    }

    private void fetchUserRoleOrPermission(final Activity context,
                                           boolean isFetchRole) {
        UserItem user = ObriTorApplication.instance().currentUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        // The Authorization value is "<tokenType> <token>" from the current user, the same form
        // fetchUserPSAccount builds.
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));
        if (isFetchRole) {
            LoginModel.fetchUserRole(context, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // The reply is not checked, so the chain moves on to the account fetch whether
                    // or not this request succeeded.
                    fetchUserPSAccount(context);
                }
            }, headers);
        } else {
            LoginModel.fetchUserPermission(context, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    fetchUserPSAccount(context);
                }
            }, headers);
        }
    }

    private void fetchUserPSAccount(final Activity context) {
        UserItem user = ObriTorApplication.instance().currentUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));

        // The login email is URL-encoded before being passed along, so '@' becomes "%40".
        String mail = FormatUtil.urlencode(user.userName);

        LoginModel.fetchUserPSAccount(context, new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Ends the chain whatever the account request returned, hiding the login before
                // launching.
                mListener.onTimeToHideLogin();
                mListener.onLaunchActivity();
            }
        }, mail, headers);
    }
}
