/*
 * Holds process-wide state for the app. On startup it hands this context to the database
 * controller and to TMReference, records itself as the static instance, and loads four typefaces
 * from assets into static fields that any screen can read. The signed-in user and the viewed user
 * are not kept in memory: the set methods write each field through TMReference, and currentUser
 * and viewUser read those fields back into one reused UserItem each. restartApp closes the tracked
 * activities and opens the welcome screen, and it needs onCreate to have set the static instance
 * first.
 */
package com.obritor.obritor;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;

import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.sqlite.DataController;
import com.obritor.obritor.ui.WelcomeActivity;
import com.obritor.obritor.util.TMActivityTerminateManager;
import com.obritor.obritor.util.TMReference;

public class ObriTorApplication extends Application {
    
    /**
     * Asset file names read by initCustomFont. Each must exist in the assets folder, or
     * Typeface.createFromAsset throws a RuntimeException during onCreate.
     */
    static final String ASSET_BOOK_NAME = "Fort_Book.otf";
    static final String ASSET_LIGHT_NAME = "Fort_Light.otf";
    static final String ASSET_REGULAR_NAME = "AdobeClean_Regular.otf";
    static final String ASSET_BOLD_NAME = "AdobeClean_Bold.otf";

    /**
     * Shared typefaces stay null until initCustomFont fills them in onCreate.
     */
    public static Typeface BOOK_TYPEFACE = null;
    public static Typeface LIGHT_TYPEFACE = null;
    public static Typeface REGULAR_TYPEFACE = null;
    public static Typeface BOLD_TYPEFACE = null;
    
    public static String slideItemId = "";
    
	/**
	 * Set in onCreate and cleared in onTerminate. instance() and restartApp both read it, so they
	 * only work between those two calls.
	 */
	private static ObriTorApplication sInstance;
	/**
	 * Reused holders: each call to currentUser or viewUser overwrites the same object, so a caller
	 * that keeps the returned reference sees later refreshes.
	 */
	private UserItem mUser = new UserItem();
	private UserItem mViewUser = new UserItem();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The database and preference helpers get the context before fonts are loaded or the
		// instance is exposed.
		DataController.initController(this);
		TMReference.instance().setAppContext(this);
		sInstance = this;
		
		initCustomFont();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		sInstance = null;
	}
	
	private void initCustomFont() {

        // Each font loads only while its field is null, so a repeated call keeps the existing
        // typeface. The second create call wraps the loaded face in the NORMAL style.
        if (BOOK_TYPEFACE == null) {
            BOOK_TYPEFACE = Typeface.createFromAsset(getAssets(), ASSET_BOOK_NAME);
            BOOK_TYPEFACE = Typeface.create(BOOK_TYPEFACE, Typeface.NORMAL);
        }
        if (LIGHT_TYPEFACE == null) {
            LIGHT_TYPEFACE = Typeface.createFromAsset(getAssets(), ASSET_LIGHT_NAME);
            LIGHT_TYPEFACE = Typeface.create(LIGHT_TYPEFACE, Typeface.NORMAL);
        }
        if (BOLD_TYPEFACE == null) {
            BOLD_TYPEFACE = Typeface.createFromAsset(getAssets(), ASSET_BOLD_NAME);
            BOLD_TYPEFACE = Typeface.create(BOLD_TYPEFACE, Typeface.NORMAL);
        }
        if (REGULAR_TYPEFACE == null) {
            REGULAR_TYPEFACE = Typeface.createFromAsset(getAssets(), ASSET_REGULAR_NAME);
            REGULAR_TYPEFACE = Typeface.create(REGULAR_TYPEFACE, Typeface.NORMAL);
        }

    }
	
	
	/** Instance of Application. */
	public static ObriTorApplication instance()
	{
	    return sInstance;
	}
	
	/**
	 * Stores name, token, token type and admin flag through TMReference. Unlike setViewUser, it
	 * does not store userid.
	 */
	public void setCurrentUser(UserItem user)
	{
		TMReference.instance().saveCUserName(user.userName);
		TMReference.instance().saveCToken(user.userToken);
		TMReference.instance().saveCType(user.tokenType);
		TMReference.instance().saveCAdmin(user.isAdmin);
	}
	
	public void setViewUser(UserItem user)
	{
		TMReference.instance().saveVUserName(user.userName);
		TMReference.instance().saveVUserId(user.userid);
		TMReference.instance().saveVToken(user.userToken);
		TMReference.instance().saveVType(user.tokenType);
		TMReference.instance().saveVAdmin(user.isAdmin);
	}
	
	/**
	 * Refills the shared mUser from TMReference on every call, so the result reflects the latest
	 * setCurrentUser.
	 */
	public UserItem currentUser()
	{
		mUser.userName = TMReference.instance().getCUserName();
		mUser.userToken = TMReference.instance().getCToken();
		mUser.tokenType = TMReference.instance().getCType();
		mUser.isAdmin = TMReference.instance().getCAdmin();
		return mUser;
	}
	
	public UserItem viewUser()
	{
		mViewUser.userName = TMReference.instance().getVUserName();
		mViewUser.userid = TMReference.instance().getVUserId();
		mViewUser.userToken = TMReference.instance().getVToken();
		mViewUser.tokenType = TMReference.instance().getVType();
		mViewUser.isAdmin = TMReference.instance().getVAdmin();
		return mViewUser;
	}
	

	/**
	 * Finishes the activities tracked by TMActivityTerminateManager, then starts WelcomeActivity
	 * from the application context. Both the intent and the start use sInstance, so onCreate must
	 * already have run.
	 */
	public static void restartApp() {
		TMActivityTerminateManager.getInstance().finishActivityList();
		Intent i = new Intent(sInstance, WelcomeActivity.class);
		// The application context has no task of its own, so the screen needs a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sInstance.startActivity(i);
	}
	
}
