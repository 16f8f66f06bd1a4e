/*
 * Shows the viewed user's campaigns from a local database in a list, with a search box, a
 * favorites mode and a side drawer for switching accounts, feedback, logout and exit.
 * fetchCampaigns asks CampaignModel for the first page, and fetchMoreCampaigns keeps asking at
 * growing offsets while the server reports more pages. It then starts or restarts loader 1, whose
 * CampaignCursorLoader queries the database with the current keyword, and onLoadFinished swaps the
 * cursor into the list adapter. Shared flags decide which adapter the list shows, whether a swipe
 * starts a fetch, and what the back key does. When launched with the auto-login extra, login runs
 * before the first fetch and version checks run after it.
 */
package com.obritor.obritor.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.CampaignModel;
import com.obritor.obritor.model.UpdateModel;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.util.Constants;
import com.obritor.obritor.util.DeviceUtil;
import com.obritor.obritor.util.FavEmptyListener;
import com.obritor.obritor.util.LoginUtil;
import com.obritor.obritor.util.RefreshTokenUtil;
import com.obritor.obritor.util.TMActivityTerminateManager;
import com.obritor.obritor.util.TMReference;
import com.obritor.obritor.util.WindowUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callbacks for a single cursor loader with id 1, which every path that loads
 * campaigns uses.
 */
public class MainActivity extends TMActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Intent extra key. When the extra is true, onCreate logs in with the saved credentials before
     * fetching, and onResume and each fetch response check for a newer app version.
     */
    public static final String TM_AUTO_LOGIN = "TM_AUTO_LOGIN";
    
    private DrawerLayout mDrawerLayout;

    private SwipeRefreshLayout mSRL;
    private ListView mLV;
    private TextView mNoResultTV;
    
    private View mSearchRL;
    private EditText mSearchET;
    private ImageView mFavIV;
    private ImageView mClearSearchIV;
    
    private TextView mViewUserTV;
    
    private FavCampaignAdapter mFavAdapter;
    private CampaignsCursorAdapter mAdapter;
    
    /**
     * Follows the search field's focus. While it is set, the back key clears the search instead of
     * opening the exit dialog.
     */
    private boolean mIsSearchModel = false;
    /**
     * While set, a swipe only hides the spinner, so a second chain of page requests does not start
     * on top of the first. The fetch handlers clear it when their chain ends.
     * onSwitchFavoriteClicked also sets it to the favorites toggle state.
     */
    private boolean mIsRefreshing = false;
    /**
     * Chooses both the adapter the list shows and how a tapped row is turned into a campaign id
     * and timezone.
     */
    private boolean mIsInFavModel = false;
    private boolean mNeedLogin = false;
    
    /**
     * The escaped search text. Null or empty means no filter. It is captured when a loader is
     * created, so a change only takes effect through restartLoader.
     */
    private String mKeyword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mNeedLogin = getIntent().getBooleanExtra(TM_AUTO_LOGIN, false);
        
        TextView titleTV = (TextView) findViewById(R.id.titleTV);
        titleTV.setTypeface(ObriTorApplication.REGULAR_TYPEFACE, Typeface.BOLD);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
    
        
        mSRL = (SwipeRefreshLayout) findViewById(R.id.mainSRL);
        mSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is already running, so only the spinner is stopped.
                if (mIsRefreshing) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSRL.setRefreshing(false);                                
                        }
                    });
                } else {
                    mIsRefreshing = true;
                    // Passing true makes the end of the fetch restart the loader, so the list
                    // reflects the fresh rows and the current keyword.
                    fetchCampaigns(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The swipe spinner is dropped at once. showLoading inside
                            // fetchCampaigns shows progress instead.
                            mSRL.setRefreshing(false);                                
                        }
                    });    
                }
            }
        });

        mLV = (ListView) findViewById(R.id.mainLV);
        mNoResultTV = (TextView) findViewById(R.id.mainNoResultTV);
        mSearchRL = findViewById(R.id.searchRL);
        mSearchET = (EditText) findViewById(R.id.searchET);
        mSearchET.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        mFavIV = (ImageView) findViewById(R.id.favIV);
        mFavIV.setSelected(false);
        mClearSearchIV = (ImageView) findViewById(R.id.clearSearchIV);
        // Shows the no-result text when the favorites adapter reports it has become empty.
        mFavAdapter = new FavCampaignAdapter(this, new FavEmptyListener() {
			@Override
			public void onFavoriteEmptyNotify() {
				mNoResultTV.setVisibility(View.VISIBLE);
			}
		});
        // Starts without a cursor. onLoadFinished supplies one once loader 1 delivers.
        mAdapter = new CampaignsCursorAdapter(this, null, false);       
        mLV.setAdapter(mAdapter);
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String campaignId;
                String timezone;
                // In list mode the id comes from the cursor row at the tapped position. The
                // timezone is read from the "uri" column.
                if (!mIsInFavModel) {
	                Cursor cursor = mAdapter.getCursor();
	                cursor.moveToPosition(position);
	
	                int i_id = cursor.getColumnIndex("campaign_id");
	                int i_timezone = cursor.getColumnIndex("uri");
	                campaignId = cursor.getString(i_id);
	                timezone = cursor.getString(i_timezone);
                } else {
                	// In favorites mode each item is a campaign id string, and its timezone is
                	// looked up in the database.
                	campaignId = (String) mFavAdapter.getItem(position);
                	timezone = TuMoDBController.instance().db_getFavCampaignTimeZone(campaignId);
                }
                fetchPackageList(campaignId, timezone);
            }
        });
        // Favorites are loaded before any fetch, using mKeyword, which is still null here, so no
        // filter applies.
        resetFavList();
        initSearchView();

    	// With auto-login, the drawer and the first fetch wait for the login callbacks. The
    	// loading indicator stays up until onTimeToHideLogin, which also checks the version.
    	if (mNeedLogin) {
            showLoading();
            LoginUtil.instance(new LoginUtil.OnLoginListener() {				
				// A wrong login is not handled in this activity.
				@Override public void onLoginWrong(boolean isIncorrectPwd) { }
				
				@Override
				public void onTimeToHideLogin() {
					hideLoading();
					checkVersion();
				}
				
				@Override public void onLaunchActivity() {
		            initDrawerView();
		            fetchCampaigns(false);
				}
			}).triggerLogin(this, TMReference.instance().getLoginEmail(), TMReference.instance().getLoginPwd());
    	} else {
            initDrawerView();
            fetchCampaigns(false);
    	}

    	// Registered with the terminate manager. onDestroy removes it again.
    	TMActivityTerminateManager.getInstance().addActivity(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Only auto-login launches re-check on resume. Here the version saved earlier is compared
		// with the installed one, so the update dialog can reappear without a network call.
		if (mNeedLogin) {
	        String updateVersionName = TMReference.instance().getUpdatedVersionName();
	        String currentVersionName = DeviceUtil.getVersion(this);
	        // compareVersions compares the parts as numbers, so "1.10" is newer than "1.9".
	        if (compareVersions(updateVersionName, currentVersionName) > 0) {
	        	popUpdateDialog();
	        }
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
    	TMActivityTerminateManager.getInstance().removeActivity(this);
	}
	
	private void checkVersion() {
        final String updateVersionName = TMReference.instance().getUpdatedVersionName();
        final String currentVersionName = DeviceUtil.getVersion(this);
        // The store is queried only on first login (nothing saved) or when the saved version is
        // not newer. If the saved version is newer, for example "2.0" saved against "1.9"
        // installed, onResume already shows the dialog.
        if (updateVersionName.equals("")	// first time to Login
        		|| compareVersions(updateVersionName, currentVersionName) <= 0) {
	        UpdateModel.checkIfNeedUpdate(this, new Handler() {
	        	@Override
	        	public void handleMessage(Message msg) {
		        	// On success, the store version is saved for later onResume checks, and the
		        	// dialog appears only if that version is newer than the installed one.
		        	if (msg.arg1 == MobileWebApi.SUCCESS) {
		                String appStoreVersionName = (String) msg.obj;
		                TMReference.instance().saveUpdatedVersionName(appStoreVersionName);
		                if (compareVersions(appStoreVersionName, currentVersionName) > 0) {
		                	popUpdateDialog();
		                }
		        	}
	        	}
	        });
        }
	}
	
	/**
	 * Compares dot-separated version names part by part by their leading digits, a missing or
	 * digit-less part counting as 0: "1.10" is newer than "1.9", and "1.0" equals "1".
	 */
	private static int compareVersions(String a, String b) {
		// "\\D.*" cuts each part at its first non-digit, and the "0" prefix turns an empty result
		// into 0. For example, "2.1-rc" against "2.1" compares 2 with 2 and then 1 with 1, so the
		// result is 0.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong("0" + x[i].replaceAll("\\D.*", "")) : 0;
			long q = i < y.length ? Long.parseLong("0" + y[i].replaceAll("\\D.*", "")) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private void popUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.version_update)
               .setMessage(R.string.version_update_message)
               .setPositiveButton(R.string.version_update_go, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialogInterface, int i) {
                       String url = getPackageName();
                       Intent intent = new Intent(Intent.ACTION_VIEW); 
                       intent.setData(Uri.parse("market://details?id=" + url)); 
                       startActivity(intent);
                   }
               });
        // Not cancelable and with only a positive button, so back and outside taps do not dismiss
        // it. The button opens the store page for this package through a market: URI.
        builder.setCancelable(false);
        builder.create().show();					
	}
    
    private void fetchPackageList(final String campaignId, final String timezone){
    	showLoading();
    	
        // Requests are authorized as the viewed user, which may not be the logged-in user. The
        // header value is the token type, a space, and the token.
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));
        
        CampaignModel.fetchPackageSimpleList(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
         	   hideLoading();
                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    // On success the message object is a Boolean telling whether the campaign has
                    // no packages. That value chooses between the two detail screens, and only the
                    // no-package screen gets the from-main flag.
                    boolean isNoPackage = (Boolean) msg.obj;
                    if (isNoPackage) {
                    	Intent intent = new Intent(MainActivity.this, NoPackDetailActivity.class);
                        intent.putExtra("Obritor_campaign_request_id", campaignId);
                        intent.putExtra("Obritor_campaign_request_timezone", timezone);
                        intent.putExtra("Obritor_no_pack_from_main", true);
                        MainActivity.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, CampaignDetailActivity.class);
                        intent.putExtra("Obritor_campaign_request_id", campaignId);
                        intent.putExtra("Obritor_campaign_request_timezone", timezone);
                        MainActivity.this.startActivity(intent);
                    }
                } else if (msg.arg1 == MobileWebApi.CANCELLED) {
                    logout();
                }
            }
        }, headers, campaignId);
    }
    
    private void resetFavList() {
    	// Both adapters receive the same favorite id list, filtered by the current keyword.
    	List<String> items = TuMoDBController.instance().db_getFavCampaigns(mKeyword, true);
    	mFavAdapter.setItems(items);
    	mAdapter.setItems(items);
    	mAdapter.notifyDataSetChanged();
    	mFavAdapter.notifyDataSetChanged();
    }
    
    private void initDrawerView() {   
    	View view = findViewById(R.id.drawerView);
    	View avatar = view.findViewById(R.id.slideAvatarIV);
    	TextView nameTV = (TextView) view.findViewById(R.id.slideNameTV);
    	nameTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
    	View currentLL = view.findViewById(R.id.slideCurrentLL);
    	View currentDivider = view.findViewById(R.id.slideCurrentDivider);
    	mViewUserTV = (TextView) view.findViewById(R.id.slideCurrentTV);
    	mViewUserTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
    	TextView slideCTV = (TextView) view.findViewById(R.id.slideCurrentTitleTV);
    	slideCTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
    	View switchLL = view.findViewById(R.id.slideSwitchLL);
    	View switchDivider = view.findViewById(R.id.slideSwitchDivider);
    	View feedLL = view.findViewById(R.id.slideFeedbackLL);
    	View logoutLL = view.findViewById(R.id.slideLogoutLL);
    	TextView switchTV = (TextView) view.findViewById(R.id.slideSwitchTV);
    	TextView feedbackTV = (TextView) view.findViewById(R.id.slideFeedbackTV);
    	TextView logoutTV = (TextView) view.findViewById(R.id.slideLogoutTV);
    	TextView versionTV = (TextView) view.findViewById(R.id.slideVersionTV);

    	switchTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
    	feedbackTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
    	logoutTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
    	versionTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
    	
    	versionTV.setText(String.format("Version: %s", DeviceUtil.getVersion(this)));
    	
    	UserItem currentUser = ObriTorApplication.instance().currentUser();
    	// The drawer shows the logged-in user's name, while mViewUserTV shows the account whose
    	// campaigns are listed. The two differ after switching accounts.
    	String result = WindowUtils.getResultText(this, nameTV, currentUser.userName, 10);
    	nameTV.setText(result);
    	UserItem viewUser = ObriTorApplication.instance().viewUser();
    	String viewResult = WindowUtils.getResultText(this, mViewUserTV, viewUser.userName, 30);
    	mViewUserTV.setText(viewResult);
    	// The current-account and switch rows stay visible only when the logged-in user is an
    	// admin and switching is allowed.
    	if (!currentUser.isAdmin || !TMReference.instance().canSwitchAccount()) {
    		currentLL.setVisibility(View.GONE);
    		currentDivider.setVisibility(View.GONE);
    		switchLL.setVisibility(View.GONE);
    		switchDivider.setVisibility(View.GONE);
    	}
    	
    	avatar.setOnClickListener(clickListener);
    	nameTV.setOnClickListener(clickListener);
    	currentLL.setOnClickListener(clickListener);
    	switchLL.setOnClickListener(clickListener);
    	feedLL.setOnClickListener(clickListener);
    	logoutLL.setOnClickListener(clickListener);   	
    }
    
    /**
     * One listener serves all drawer rows. Every click, including an ignored one, closes the
     * drawer afterwards.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.slideAvatarIV:
			case R.id.slideNameTV:
				UserItem user = ObriTorApplication.instance().currentUser();
				UserItem viewUser = ObriTorApplication.instance().viewUser();
				// Tapping the avatar or name returns to the logged-in user's own campaigns, but
				// only when another account is being viewed. Favorites mode is turned off first so
				// the list shows the campaign adapter again.
				if (!user.userName.equals(viewUser.userName)) {
					if (mIsInFavModel) {
						mIsInFavModel = !mIsInFavModel;
		    			mFavIV.setSelected(mIsInFavModel);
		    			mSearchRL.setVisibility(mIsInFavModel ? View.GONE : View.VISIBLE);
		    			mLV.setAdapter(mIsInFavModel ? mFavAdapter : mAdapter);
		    			mNoResultTV.setVisibility(View.GONE);
					}
					TMReference.instance().resetCurrency();
					ObriTorApplication.instance().setViewUser(user);
                	String viewResult = WindowUtils.getResultText(MainActivity.this, mViewUserTV, user.userName, 30);
                	mViewUserTV.setText(viewResult);
                	// The search is cleared before reloading, so the new account's favorites and
                	// campaigns are unfiltered.
                	mKeyword = null;
                	mSearchET.setText(null);
                    mSearchET.clearFocus();
                	resetFavList();
                	fetchCampaigns(true);
				}
				break;
			case R.id.slideSwitchLL:
            	// The search is cleared before switching. onActivityResult reloads for the chosen
            	// account when the result is OK.
            	mKeyword = null;
            	mSearchET.setText(null);
                mSearchET.clearFocus();
				startActivityForResult(new Intent(MainActivity.this, SwitchAccountActivity.class), Constants.REQUEST_SWITCH_ACCOUNT);
				break;				
			case R.id.slideFeedbackLL:
				// Builds a feedback email whose body carries the device name and OS release. If no
				// app can handle it, a toast is shown instead.
				try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setType("message/rfc822");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mobile App Feedback");
                    
                    String device     = DeviceUtil.getDeviceName();
                    String osVersion    = android.os.Build.VERSION.RELEASE;
                    String text = String.format("\nDevice Type: %s\nOperating System: %s",
                    		device, osVersion);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    intent.setData(Uri.parse("mailto:feedback@app.example"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                    
                    startActivity(intent);                    
                } catch (android.content.ActivityNotFoundException anfe) { 
                	Toast.makeText(MainActivity.this, R.string.cannot_find_activity, Toast.LENGTH_SHORT).show();
                }
				break;
			case R.id.slideLogoutLL:
				popLogoutDialog();
				break;
			default:
				break;
			}
			mDrawerLayout.closeDrawers();
		}
	};    

	/**
	 * Confirming returns to the login screen. Cancel only closes the dialog.
	 */
	private void popLogoutDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.logout)
               .setMessage(R.string.logout_remind)
               .setNegativeButton(R.string.choose_cancel, null)
               .setPositiveButton(R.string.choose_confirm, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialogInterface, int i) {
                       backToLogin();
                   }
               });
        builder.create().show();					
	}
	
    /**
     * Confirming resets the login time, as logout does, and then closes this activity.
     */
    private void popExitDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.exit_app)
               .setMessage(R.string.exit_remind)
               .setNegativeButton(R.string.choose_cancel, null)
               .setPositiveButton(R.string.choose_confirm, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialogInterface, int i) {
                	   TMReference.instance().resetLoginTime();
                	   finish();
                   }
               });
        builder.create().show();					
	}	
	    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);     
        // Only an OK result from the switch-account screen counts. It leaves favorites mode, shows
        // the newly viewed user's name, and reloads favorites and campaigns for that account.
        if (Activity.RESULT_OK == resultCode 
        		&& Constants.REQUEST_SWITCH_ACCOUNT == requestCode) {
			if (mIsInFavModel) {
				mIsInFavModel = !mIsInFavModel;
    			mFavIV.setSelected(mIsInFavModel);
    			mSearchRL.setVisibility(mIsInFavModel ? View.GONE : View.VISIBLE);
    			mLV.setAdapter(mIsInFavModel ? mFavAdapter : mAdapter);
    			mNoResultTV.setVisibility(View.GONE);
			}
			UserItem viewUser = ObriTorApplication.instance().viewUser();
        	String viewResult = WindowUtils.getResultText(MainActivity.this, mViewUserTV, viewUser.userName, 30);
        	mViewUserTV.setText(viewResult);
            mFavIV.setSelected(false);
            resetFavList();
            fetchCampaigns(true);
        }
    }  
    
    private void initSearchView() {
    	mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus alone drives search mode and the clear icon. The search itself runs only
				// on Enter.
				mIsSearchModel = hasFocus;
				mClearSearchIV.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			}
		});
        mSearchET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean ret = false;
                // Only the key-down of Enter is consumed and starts a search. Other keys, and
                // Enter's key-up, pass through.
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    startSearch();
                    hideIME();
                    ret = true;
                }
                return ret;
            }
        });
    }
    
    private void startSearch() {
        // The typed text is escaped before use, so it is the escaped form that onCreateLoader
        // later passes to the cursor query.
        mKeyword = mSearchET.getText().toString();	
        mKeyword = sqliteEscape(mKeyword);

        List<String> items = TuMoDBController.instance().db_getFavCampaigns(mKeyword, true);
        TuMoDBController.instance().db_getFavCampaigns(mKeyword, false);

        mFavAdapter.setItems(items);
        mAdapter.setItems(items);
        mFavAdapter.notifyDataSetChanged();
        // The campaign list is not refreshed directly. Restarting the loader creates a new
        // CampaignCursorLoader with the new keyword, and onLoadFinished swaps in its cursor.
        reloadCampaigns();
    }
    
    /**
     * Escapes a search keyword using '/' as the escape character. '/' is doubled first so the '/'
     * prefixes added by the later replacements are not doubled again. A single quote stays as typed,
     * since both queries quote the keyword themselves. Example: "50%_a's" becomes "50/%/_a's".
     */
    public static String sqliteEscape(String keyWord){
            // Worked example: "a/b(c)" becomes "a//b(c)" after the first step and "a//b/(c/)" at
            // the end.
            keyWord = keyWord.replace("/", "//");
            keyWord = keyWord.replace("[", "/[");
            keyWord = keyWord.replace("]", "/]");
            keyWord = keyWord.replace("%", "/%");
            keyWord = keyWord.replace("&","/&");
            keyWord = keyWord.replace("_", "/_");
            keyWord = keyWord.replace("(", "/(");
            keyWord = keyWord.replace(")", "/)");
           return keyWord;
    }    
    
    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard shown for the search field.
        imm.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
    }
    
    @Override
    public void onBackPressed() {
    	// Back is handled in priority order: close an open drawer, then leave search mode, and
    	// only then ask whether to exit.
    	if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
    		mDrawerLayout.closeDrawers();
    	} else if (mIsSearchModel) {
    		mSearchET.setText(null);
            mSearchET.clearFocus();
    	} else {
    		popExitDialog();
    	}
    }
    
    /**
     * A token refresh is tried first. Only a failed refresh leads back to the login screen. After
     * a successful refresh nothing is fetched again.
     */
    private void logout() {
        showLoading();        
        RefreshTokenUtil.instance(new RefreshTokenUtil.OnReLoginListener() {					
			@Override
			public void onRefreshSuccess() {
				hideLoading();
			}			
			@Override
			public void onRefreshFailed() {
	            hideLoading();
	            backToLogin();
			}
		}).refreshToken(this);
    }
    
    private void backToLogin() {
    	// Login time is reset before opening the login screen, and this activity finishes so back
    	// does not return to it.
    	TMReference.instance().resetLoginTime();
    	Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();    	
    }

    /**
     * Paging offset for fetchMoreCampaigns. It is reset to 0 by each fetchCampaigns and grows by
     * 1000 before each further request.
     */
    private int offset = 0;
    
    /**
     * isRestart chooses how loader 1 is reached once all pages have arrived. restartLoader always
     * builds a new loader with the current keyword. initLoader reuses one that already exists.
     */
    private void fetchCampaigns(final boolean isRestart) {
    	showLoading();
    	offset = 0;
    	UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));        
        CampaignModel.fetchCampaigns(this, new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
                // With auto-login, every first-page response, whether it succeeds or fails, runs
                // checkVersion.
                if (mNeedLogin) {
        			checkVersion();
                }
        		if (msg.arg1 == MobileWebApi.SUCCESS) {
	                // On success the message object tells whether more pages remain. While they
	                // do, the loading indicator stays up and the paging continues in
	                // fetchMoreCampaigns.
	                boolean hasMorePage = (Boolean)msg.obj;
	                if (!hasMorePage) {
	                	hideLoading();
	                    if (isRestart) {            	
	                    	reloadCampaigns();
	                    } else {
	                        getLoaderManager().initLoader(1, null, MainActivity.this);
	                    }
	                    mIsRefreshing = false;
	                } else {
	                	fetchMoreCampaigns(isRestart);
	                }
        		} else if (msg.arg1 == MobileWebApi.CANCELLED) {
        			hideLoading();
	                logout();
	                mIsRefreshing = false;
        		} else {
                	hideLoading();
                    mIsRefreshing = false;
                }
            }
        }, headers);
    }
    
    private void fetchMoreCampaigns(final boolean isRestart) {
    	// The offset grows before each request, so the calls after the first page ask for 1000,
    	// then 2000, and so on.
    	offset += 1000;
        UserItem user = ObriTorApplication.instance().viewUser();
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        String auth = String.format("%s %s", user.tokenType, user.userToken);
        headers.add(new Pair<String, String>("Authorization", auth));
        // Each response triggers the next request from its handler, so the pages are fetched one
        // after another rather than in parallel.
        CampaignModel.fetchMoreCampaigns(this, new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		if (msg.arg1 == MobileWebApi.SUCCESS) {
	                boolean hasMorePage = (Boolean)msg.obj;
	                if (!hasMorePage) {
	                    if (isRestart) {
	                    	reloadCampaigns();
	                    } else {
	                        getLoaderManager().initLoader(1, null, MainActivity.this);
	                    }
	                    hideLoading();
	                } else {
	                	// The refresh is still running, so mIsRefreshing stays set.
	                	fetchMoreCampaigns(isRestart);
	                	// Returning here skips the reset of mIsRefreshing below, because the
	                	// refresh is still running.
	                	return;
	                }
        		} else if (msg.arg1 == MobileWebApi.CANCELLED) {
        			logout();
        			hideLoading();
        		} else {
                	hideLoading();
                }
                // Every path that ends the paging chain, whether by success, cancel or error,
                // clears the refresh flag so the next swipe can fetch again.
                mIsRefreshing = false;
            }
        }, headers, offset);
    }
    
    /**
     * Always builds a fresh loader, so the current keyword and the newly stored rows are both
     * picked up.
     */
    public void reloadCampaigns() {
        getLoaderManager().restartLoader(1, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle args) {
        // Takes the keyword as it is now. Later edits to mKeyword do not reach this loader.
        return new CampaignCursorLoader(this, mKeyword);    
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	// An empty result hides the whole swipe layout and shows the no-result text. Any rows
    	// bring the list back.
    	if (data.getCount() <= 0) {
    		mSRL.setVisibility(View.GONE);
    		mNoResultTV.setVisibility(View.VISIBLE);
    	} else {
    		mSRL.setVisibility(View.VISIBLE);
    		mNoResultTV.setVisibility(View.GONE);
    	}
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset.
        mAdapter.swapCursor(null);
    }
    
    public void onSearchClearClicked(View view) {    	
    	// Clearing the keyword and then searching leaves mKeyword as the empty string. The loader
    	// treats that as no filter and lists every campaign.
    	mKeyword = null;
    	mSearchET.setText(null);
        mSearchET.clearFocus();
    	hideIME();
    	startSearch();
    }
    
    public void onShowDrawerClicked(View view) {
    	mDrawerLayout.openDrawer(Gravity.START);
    }
    
    public void onSwitchFavoriteClicked(View view) {
    	mFavIV.setSelected(!mFavIV.isSelected());
    	// The refresh flag follows the favorites toggle, so while favorites are shown a swipe only
    	// hides the spinner.
    	mIsRefreshing = mFavIV.isSelected();
    	mIsInFavModel = mIsRefreshing;
    	mSearchRL.setVisibility(mIsInFavModel ? View.GONE : View.VISIBLE);
    	mLV.setAdapter(mIsInFavModel ? mFavAdapter : mAdapter);
    	mNoResultTV.setVisibility(View.GONE);
    	// The no-result text reflects whichever adapter is now shown.
    	if (mIsInFavModel && mFavAdapter.getCount() == 0)
    		mNoResultTV.setVisibility(View.VISIBLE);
    	else if (!mIsInFavModel && mAdapter.getCount() == 0)
    		mNoResultTV.setVisibility(View.VISIBLE);
    }
    
    /**
     * Holds the keyword given at construction. A null or empty keyword queries the unfiltered
     * campaign cursor, and any other keyword queries the filtered one.
     */
    private static final class CampaignCursorLoader extends SimpleCursorLoader {

        private String keyword;

        public CampaignCursorLoader(Context context, String keyword) {
            super(context);
            this.keyword = keyword;
        }

        @Override
        public Cursor loadInBackground() {
            return TextUtils.isEmpty(keyword) ? TuMoDBController.instance().db_getCampaignCursor()
                    : TuMoDBController.instance().db_getCampaignCursor(keyword);
        }
    }
}
