/*
 * Lets the signed-in user search for another account to view and switch to it, and offers a side
 * drawer for returning to their own account, sending feedback and logging out. In switch mode the
 * list starts with accounts stored in the local database; focusing the search box replaces them
 * with a hint row, and typing or pressing enter runs a server search whose results replace mItems.
 * Picking an account runs two requests in order: fetchAccountInfo loads that account, then
 * fetchUserCurrency calls with the token it returned, and only when both succeed is the account
 * made the view user and the screen closed with RESULT_OK. mItems is shared by every list state
 * and read by AccountAdapter, and a cancelled request goes through a token refresh that falls back
 * to the login screen.
 */
package com.obritor.obritor.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.bean.AccountItem;
import com.obritor.obritor.bean.UserItem;
import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.model.AccountModel;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.util.DeviceUtil;
import com.obritor.obritor.util.FormatUtil;
import com.obritor.obritor.util.RefreshTokenUtil;
import com.obritor.obritor.util.TMActivityTerminateManager;
import com.obritor.obritor.util.TMReference;
import com.obritor.obritor.util.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwitchAccountActivity extends TMActivity {

    private EditText mSearchET;
    private ImageView mClearSearchIV;

    private ListView mResultLV;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mInfoLL;

    private TextView mHeaderTV;

    /**
     * Read by AccountAdapter and both item click listeners; it holds saved accounts, the hint row
     * or search results depending on state, and is reassigned by initResultLV and by each
     * successful search.
     */
    private List<AccountItem> mItems;
    private AccountAdapter mAdapter;

    /**
     * True while the search box has focus; onBackPressed uses it to leave search and restore the
     * saved list instead of closing the screen.
     */
    private boolean mIsSearchModel = false;
    /**
     * URL-encoded query sent to the server; only the clear button empties it, and while it is
     * empty, regaining focus shows the hint row.
     */
    private String mKeyword;
    /**
     * Raw, space-stripped query used to bold matches in rows; null turns highlighting off.
     */
    private String mMatchKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_switch_account);

        TextView titleTV = (TextView) findViewById(R.id.titleTV);
        titleTV.setTypeface(ObriTorApplication.REGULAR_TYPEFACE, Typeface.BOLD);

        TextView enterTV = (TextView) findViewById(R.id.enterTV);
        enterTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);

        TextView anotherTV = (TextView) findViewById(R.id.anotherTV);
        anotherTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);

        TextView switchTV = (TextView) findViewById(R.id.switchTV);
        switchTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);

        TextView saveTV = (TextView) findViewById(R.id.saveTV);
        saveTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mResultLV = (ListView) findViewById(R.id.saResultLV);
        mInfoLL = (LinearLayout) findViewById(R.id.saInfoLL);
        mSearchET = (EditText) findViewById(R.id.searchET);
        mSearchET.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        mClearSearchIV = (ImageView) findViewById(R.id.clearSearchIV);

        // Inflated with no parent and added as a header, so it takes list position 0 and every
        // click position is one above its index in mItems.
        mHeaderTV = (TextView) LayoutInflater.from(this).inflate(R.layout.view_account_header, null);
        mHeaderTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
        // Headers must be added before setAdapter on older Android releases, hence this order.
        mResultLV.addHeaderView(mHeaderTV);

        mAdapter = new AccountAdapter();
        mResultLV.setAdapter(mAdapter);

        // Must run after the adapter and header exist, because it sets the header text and
        // notifies the adapter.
        initResultLV();

        initDrawerView();
        initSearchView();

        // Added here and removed in onDestroy, so the manager holds this screen only while it
        // exists.
        TMActivityTerminateManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TMActivityTerminateManager.getInstance().removeActivity(this);
    }

    private void initDrawerView(){
        View drawerView = findViewById(R.id.drawerView);

        View slideAvatarIV = drawerView.findViewById(R.id.slideAvatarIV);
        TextView slideNameTV = (TextView) drawerView.findViewById(R.id.slideNameTV);
        slideNameTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
        View slideCurrentLL = drawerView.findViewById(R.id.slideCurrentLL);
        View slideCurrentDivider = drawerView.findViewById(R.id.slideCurrentDivider);
        TextView slideCurrentTV = (TextView) drawerView.findViewById(R.id.slideCurrentTV);
        slideCurrentTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
        TextView slideCurrentTitleTV = (TextView) drawerView.findViewById(R.id.slideCurrentTitleTV);
        slideCurrentTitleTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
        View slideSwitchLL = drawerView.findViewById(R.id.slideSwitchLL);
        View slideSwitchDivider = drawerView.findViewById(R.id.slideSwitchDivider);
        View slideFeedbackLL = drawerView.findViewById(R.id.slideFeedbackLL);
        View slideLogoutLL = drawerView.findViewById(R.id.slideLogoutLL);

        TextView slideSwitchTV = (TextView) drawerView.findViewById(R.id.slideSwitchTV);
        TextView slideFeedbackTV = (TextView) drawerView.findViewById(R.id.slideFeedbackTV);
        TextView slideLogoutTV = (TextView) drawerView.findViewById(R.id.slideLogoutTV);
        TextView slideVersionTV = (TextView) drawerView.findViewById(R.id.slideVersionTV);
        slideSwitchTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        slideFeedbackTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        slideLogoutTV.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        slideVersionTV.setTypeface(ObriTorApplication.LIGHT_TYPEFACE);
        slideVersionTV.setText(String.format("Version: %s", DeviceUtil.getVersion(this)));

        UserItem currentUser = ObriTorApplication.instance().currentUser();

        String nameText = WindowUtils.getResultText(this, slideNameTV, currentUser.userName, 10);
        slideNameTV.setText(nameText);

        UserItem viewUser = ObriTorApplication.instance().viewUser();
        String switchText = WindowUtils.getResultText(this, slideCurrentTV, viewUser.userName, 30);
        slideCurrentTV.setText(switchText);

        // Non-admins lose the current-view and switch rows, leaving their own name, feedback and
        // logout.
        if(!currentUser.isAdmin){
            slideCurrentLL.setVisibility(View.GONE);
            slideCurrentDivider.setVisibility(View.GONE);
            slideSwitchLL.setVisibility(View.GONE);
            slideSwitchDivider.setVisibility(View.GONE);
        }

        // Avatar and name share one case in clickListener, both returning to the user's own
        // account.
        slideAvatarIV.setOnClickListener(clickListener);
        slideNameTV.setOnClickListener(clickListener);

        slideCurrentLL.setOnClickListener(clickListener);
        slideSwitchLL.setOnClickListener(clickListener);
        slideFeedbackLL.setOnClickListener(clickListener);
        slideLogoutLL.setOnClickListener(clickListener);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then leaves search, and only then closes the screen.
        if(mDrawerLayout.isDrawerVisible(Gravity.START)){
            mDrawerLayout.closeDrawers();
        }else if(mIsSearchModel){

            // Clearing text and focus ends search mode through the focus listener before the saved
            // list is reloaded; unlike the clear button, mKeyword is kept, so refocusing does not
            // show the hint row.
            mSearchET.setText(null);
            mSearchET.clearFocus();

            initResultLV();

        }else{
            super.onBackPressed();
        }
    }

    /**
     * Reloads the saved list and forgets both keywords, so highlighting stops and the next focus
     * shows the hint row again.
     */
    public void onSASearchClearClicked(View v){
        initResultLV();

        mKeyword = null;
        mMatchKeyword = null;

        mSearchET.setText(null);
        mSearchET.clearFocus();
        hideIME();
    }

    /**
     * Chooses between the saved-account list and the info panel from the stored switch flag, which
     * fetchAccounts' click listener sets once a search result is picked.
     */
    private void initResultLV(){
        boolean isSwitchAccount = TMReference.instance().isSwitchAccount();
        if(isSwitchAccount){

            if(mItems!=null){
                mItems.clear();
            }

            mHeaderTV.setText(R.string.previous_used);

            mResultLV.setVisibility(View.VISIBLE);
            mInfoLL.setVisibility(View.GONE);

            // Replaces mItems with the stored accounts; the notify afterwards makes AccountAdapter
            // count and draw the new list.
            mItems = TuMoDBController.instance().db_getAccounts();
            mAdapter.notifyDataSetChanged();

            mResultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the header, so tapping the first account (position 1) reads
                    // index 0.
                    if (position > 0) {
                        AccountItem item = mItems.get(position - 1);
                        if (item != null) {

                            if(item!=null){
                                fetchAccountInfo(item.userid, item.email);
                            }
                        }
                    }
                }
            });
        }else{
            // With no switch history the info panel is shown instead; focusing the search box
            // swaps it for the list.
            mResultLV.setVisibility(View.GONE);
            mInfoLL.setVisibility(View.VISIBLE);
        }
    }

    private void initSearchView(){
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus alone defines search mode, so losing focus for any reason also leaves it.
                mIsSearchModel = hasFocus;

                mClearSearchIV.setVisibility(hasFocus?View.VISIBLE:View.GONE);

                if(hasFocus){

                    mHeaderTV.setText(R.string.search_results);

                    // When focus in.
                    if(TextUtils.isEmpty(mKeyword)){
                        // Only a fresh search shows the hint row; with a kept keyword the previous
                        // results stay.
                        editHasFocus();
                    }

                    // Users with no switch history start on the info panel, so the list must be
                    // revealed for results to appear.
                    if(mInfoLL.getVisibility()==View.VISIBLE){
                        mInfoLL.setVisibility(View.GONE);
                        mResultLV.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mSearchET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean handled = false;

                // Checking ACTION_DOWN keeps one enter press from searching twice, on key down and
                // again on key up.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {

                    startSearch();
                    hideIME();

                    handled = true;
                }

                return handled;
            }
        });

        mSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Each edit past two characters cancels the pending search and restarts a 1.5
                // second wait, so typing "abcd" quickly runs one search 1.5 s after the last key.
                if(s.length()>2){

                    searchHandler.removeCallbacksAndMessages(null);
                    searchHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    startSearch();
                                }
                            }, 1500);
                }
            }
        });
    }

    /**
     * Shows one hint row instead of results and removes the click listener so the hint cannot be
     * picked.
     */
    private void editHasFocus(){

        if(mItems!=null){
            mItems.clear();
        }else{
            mItems = new ArrayList<AccountItem>();
        }

        mResultLV.setOnItemClickListener(null);

        AccountItem tempItem = new AccountItem();
        tempItem.email = getString(R.string.type_at_least_three);
        // An empty userid is not the "-1" of the no-results row, so the adapter colours the hint
        // like a real account.
        tempItem.userid = "";
        mItems.add(tempItem);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Main-thread handler used only to debounce typed searches; its pending runnable is replaced
     * on each qualifying edit.
     */
    private Handler searchHandler = new Handler();
    private boolean isSearching = false;

    private void startSearch(){
        // New searches are dropped while a request is in flight. isSearching is cleared when any
        // response arrives.
        if(isSearching){
            return;
        }

        // Spaces are stripped before the length check, so "a b" passes the three-character text
        // watcher but becomes "ab" and sends nothing.
        mKeyword = mSearchET.getText().toString();
        if(mKeyword.contains(" ")){
            mKeyword = mKeyword.replace(" ", "");
        }

        if(mKeyword.length()>=3){
            // Keeps the unencoded form for highlighting, since rows show raw emails while the
            // server gets the encoded query.
            mMatchKeyword = new String(mKeyword);
            mKeyword = FormatUtil.urlencode(mKeyword);
            fetchAccounts();
        }
    }

    private void fetchAccounts(){
        // Set before the request so debounced or enter-key searches arriving meanwhile are ignored
        // by startSearch.
        isSearching = true;

        showLoading();

        List<Pair<String,String>> headers = new ArrayList<Pair<String, String>>();

        UserItem currentUser = ObriTorApplication.instance().currentUser();

        // The header is "<tokenType> <token>" taken from the signed-in user, not the viewed one.
        String userToken = String.format("%s %s", currentUser.tokenType, currentUser.userToken);
        headers.add(new Pair<String, String>("Authorization", userToken));

        AccountModel.fetchAccounts(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    mHeaderTV.setText(getString(R.string.search_results));
                    // The result list replaces mItems outright; the adapter reads it on the notify
                    // below.
                    mItems = (List<AccountItem>) msg.obj;

                    // An empty result gets one "-1" placeholder row, which the click listener
                    // ignores and the adapter colours differently.
                    if(mItems.isEmpty()){
                        AccountItem tempItem = new AccountItem();
                        tempItem.email = "No results found";
                        tempItem.userid = "-1";
                        mItems.add(tempItem);
                    }

                    mResultLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is the list header.
                            if(position<1){
                                return;
                            }
                            final AccountItem item = mItems.get(position-1);
                            if(item!=null&&!item.userid.equals("-1")){

                                UserItem user = ObriTorApplication.instance().viewUser();

                                // Picking the account already being viewed just closes the screen
                                // without setting a result, so the caller's view user stays as it
                                // was.
                                if(user!=null&&item.email.equals(user.userName)){
                                    hideLoading();
                                    finish();
                                }else{

                                    // Marks that a switch has happened so initResultLV shows the
                                    // saved list next time.
                                    TMReference.instance().saveSwitchAccount(true);

                                    // Only new accounts are stored; with ten already saved, size
                                    // 10 is above 9 and db_deleteExtraAccount runs before the
                                    // insert, while with nine the new one is simply added.
                                    if(!TuMoDBController.instance().containAccount(item.email)){

                                        List<AccountItem> items = TuMoDBController.instance().db_getAccounts();
                                        if(items!=null&&items.size()>9){
                                            TuMoDBController.instance().db_deleteExtraAccount();

                                        }

                                        TuMoDBController.instance().db_insertAccount(item);

                                    }

                                    if(item!=null){
                                        fetchAccountInfo(item.userid, item.email);
                                    }
                                }
                            }
                        }
                    });
                    mAdapter.notifyDataSetChanged();

                    hideLoading();

                } else if(msg.arg1 == MobileWebApi.CANCELLED){

                    // A cancelled call tries a token refresh, and the login screen opens only if
                    // that refresh fails. After a good refresh the user can search again.
                    hideLoading();
                    isSearching = false;

                    logout();

                    return;
                } else {

                    // Any other failure empties the list and disables clicks, leaving only the
                    // header visible.
                    mAdapter.clearItems();

                    mResultLV.setOnItemClickListener(null);
                    mAdapter.notifyDataSetChanged();

                    hideLoading();
                }

                // Reached after success or a plain failure; the cancelled branch clears the flag
                // itself before returning.
                isSearching = false;
            }
        }, headers, mKeyword);
    }

    /**
     * First step of a switch: loads the picked account with the admin login mode and, on success,
     * hands it to fetchUserCurrency, which keeps the loading indicator until it answers.
     */
    private void fetchAccountInfo(final String userid, final String email){

        showLoading();

        List<Pair<String,String>> headers = new ArrayList<Pair<String, String>>();

        UserItem currentUser = ObriTorApplication.instance().currentUser();

        String userToken = String.format("%s %s", currentUser.tokenType, currentUser.userToken);
        headers.add(new Pair<String, String>("Authorization", userToken));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("login_mode", "admin");

        AccountModel.fetchAccountInfo(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    final UserItem user = (UserItem) msg.obj;
                    // Overwrites name and id with the picked values; later picks compare
                    // item.email with this userName to detect choosing the same account again.
                    user.userName = email;
                    user.userid = userid;

                    // Loading stays shown through the second request; fetchUserCurrency's handler
                    // hides it.
                    fetchUserCurrency(user);

                } else if(msg.arg1 == MobileWebApi.CANCELLED){

                    hideLoading();

                    logout();
                } else {
                    // As in fetchUserCurrency, a failure leaves the screen open.
                    hideLoading();
                }
            }
        }, headers, params, userid);
    }

    /**
     * Second step: requests the picked account's currency with that account's own token from
     * fetchAccountInfo, and only on success commits the switch and returns RESULT_OK.
     */
    private void fetchUserCurrency(final UserItem viewUser){

        List<Pair<String,String>> headers = new ArrayList<Pair<String, String>>();

        String userToken = String.format("%s %s", viewUser.tokenType, viewUser.userToken);
        headers.add(new Pair<String, String>("Authorization", userToken));

        String mail = FormatUtil.urlencode(viewUser.userName);

        AccountModel.fetchUserCurrency(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Hidden before branching because every outcome ends loading; a failure leaves the
                // screen open and the view user unchanged.
                hideLoading();

                if (msg.arg1 == MobileWebApi.SUCCESS) {
                    ObriTorApplication.instance().setViewUser(viewUser);

                    setResult(RESULT_OK);
                    finish();
                }

            }
        }, mail, headers);
    }

    private void hideIME(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
    }

    /**
     * Works on the activity's mItems field, not its own copy, so reassigning mItems and calling
     * notifyDataSetChanged is enough to refresh.
     */
    private class AccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // mItems is null before the first fill, e.g. while the info panel shows, so the count
            // is 0.
            return mItems==null ? 0 : mItems.size();
        }

        public void clearItems(){
            mItems.clear();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView==null){
                // The row layout's root is used directly as a TextView below.
                convertView = LayoutInflater.from(SwitchAccountActivity.this).inflate(R.layout.view_account_item, null);
            }

            AccountItem item = mItems.get(position);
            if(item!=null){
                TextView tv = (TextView) convertView;

                // "-1" marks the no-results placeholder, which gets a different colour from real
                // accounts and the hint row.
                if(item.userid.equals("-1")){
                    tv.setTextColor(getResources().getColor(R.color.campaign_text_color));
                }else{
                    tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                }

                // Bolds the first case-insensitive match of the raw keyword; e.g. keyword "Ann" in
                // "joanne.b" is found at index 2, lastm is 5, giving "jo<b>ann</b>e.b".
                if(mMatchKeyword!=null){

                    String info = item.email.toLowerCase();
                    String keyword = mMatchKeyword.toLowerCase();

                    int index = info.indexOf(keyword);

                    if(index>=0){

                        int lastm = index + mMatchKeyword.length();

                        String temp;

                        // A match ending at the last character has no tail to append, e.g. "ann"
                        // in "joann" gives lastm 5, equal to the length, and "jo<b>ann</b>".
                        if(lastm>=item.email.length()){
                            temp = String.format("%s<b>%s</b>", item.email.substring(0, index), item.email.substring(index, lastm));
                        }else{
                            temp = String.format("%s<b>%s</b>%s", item.email.substring(0, index), item.email.substring(index,lastm), item.email.substring(lastm, item.email.length()));
                        }

                        // Html.fromHtml turns the b tags into a bold span on the TextView.
                        tv.setText(Html.fromHtml(temp));
                    }else{
                        tv.setText(item.email);
                    }

                }else{

                    tv.setText(item.email);
                }

            }

            return convertView;
        }
    }

    /**
     * Cancel does nothing; confirm goes straight to the login screen without a token refresh.
     */
    private void popLogoutDialog(){
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.logout)
                .setMessage(R.string.logout_remind)
                .setNegativeButton(R.string.choose_cancel, null)
                .setPositiveButton(R.string.choose_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        backToLogin();
                    }
                });
        ab.create().show();
    }

    /**
     * Keeps loading shown while the refresh runs; success only hides it, failure hides it and
     * opens login.
     */
    private void logout(){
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

    /**
     * Resets the stored login time before opening login; the new-task and clear-task flags remove
     * this screen and the rest of its task, so back cannot return here.
     */
    private void backToLogin(){
        TMReference.instance().resetLoginTime();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Views without a case fall through and only close the drawer.
            switch (v.getId()){

                case R.id.slideCurrentLL:
                    // Returns to the caller with the view user left unchanged.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case R.id.slideLogoutLL:
                    popLogoutDialog();
                    break;
                case R.id.slideFeedbackLL:
                    try{
                        Intent intent=new Intent(Intent.ACTION_SENDTO);
                        // Opens a mail composer prefilled with device model and OS release; if no
                        // app handles it, the catch shows a toast instead of crashing.
                        intent.setType("message/rfc822");

                        intent.putExtra(Intent.EXTRA_SUBJECT, "Mobile App Feedback");

                        String type = DeviceUtil.getDeviceName();
                        String os = Build.VERSION.RELEASE;
                        String deviceInfo = String.format("Device Type: %s\nOperating System: %s", type, os);

                        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);

                        intent.setData(Uri.parse("mailto:mobile_app_support@support.example"));

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }catch(ActivityNotFoundException anf){
                        Toast.makeText(SwitchAccountActivity.this, R.string.cannot_find_activity,Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.slideAvatarIV:
                case R.id.slideNameTV:

                    // Switches back to the signed-in user's own account and resets the stored
                    // currency before returning RESULT_OK.
                    UserItem user = ObriTorApplication.instance().currentUser();
                    ObriTorApplication.instance().setViewUser(user);

                    TMReference.instance().resetCurrency();

                    setResult(RESULT_OK);
                    finish();
                    break;
            }

            // Runs after every case, including those that have already called finish.
            mDrawerLayout.closeDrawers();
        }
    };

    /**
     * Opens the drawer from the start edge, the same edge onBackPressed checks.
     */
    public void onSWDrawerClicked(View v){
        mDrawerLayout.openDrawer(Gravity.START);
    }
}
