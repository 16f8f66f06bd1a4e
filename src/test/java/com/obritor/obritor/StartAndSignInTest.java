/*
 * Starts the app as the launcher would and checks where the welcome screen leads: to the login
 * screen after its delay, or straight to the campaign list when the saved login time is recent. It
 * also checks what a sign-in stores, and that a wrong password shows its error. Screens are opened
 * with launch, and the next screen is reached with follow.
 */
package com.obritor.obritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obritor.obritor.ui.LoginActivity;
import com.obritor.obritor.ui.MainActivity;
import com.obritor.obritor.ui.WelcomeActivity;
import com.obritor.obritor.util.TMReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartAndSignInTest extends AppTestBase {

    private WelcomeActivity startFromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for the launch intent, so the check fails if the manifest's
        // launcher entry stops naming WelcomeActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        return launch(WelcomeActivity.class, intent);
    }

    @Test
    public void splashOpensLoginAfterTwoSecondsWithoutARecentLogin() {
        WelcomeActivity welcome = startFromLauncher();
        // Nothing is started at once; the login screen comes only after the splash delay that
        // follow waits through.
        assertEquals(null, shadowOf(welcome).peekNextStartedActivity());
        LoginActivity login = follow(welcome, LoginActivity.class);
        assertTrue(welcome.isFinishing());
        assertVisible(login.findViewById(R.id.loginBtn));
    }

    @Test
    public void splashSignsInAgainWhenTheLastLoginIsRecent() {
        signIn("ann@advertiser.example", "ann-pass").finish();
        // A login 50 minutes ago is recent enough to sign in again without the login screen, and
        // 61 minutes, below, is not, so the cut-off lies between the two.
        TMReference.instance().saveLoginTime(System.currentTimeMillis() - 50 * 60 * 1000L);
        MainActivity main = follow(startFromLauncher(), MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra(MainActivity.TM_AUTO_LOGIN, false));
        ListView list = main.findViewById(R.id.mainLV);
        waitUntil("campaigns", () -> list.getAdapter().getCount() == 3);

        TMReference.instance().saveLoginTime(System.currentTimeMillis() - 61 * 60 * 1000L);
        follow(startFromLauncher(), LoginActivity.class);
    }

    @Test
    public void signInStoresTheSessionAndListsTheCampaigns() {
        MainActivity main = signIn("ann@advertiser.example", "ann-pass");
        TMReference prefs = TMReference.instance();
        assertEquals("ann@advertiser.example", ObriTorApplication.instance().currentUser().userName);
        assertEquals("Bearer", ObriTorApplication.instance().viewUser().tokenType);
        assertEquals(false, prefs.getCAdmin());
        assertEquals(false, prefs.isReadOnly());
        assertEquals("€", prefs.getCurrency());
        // The saved login time, which the splash compares against, must be within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLoginTime() < 60000);
        assertEquals(3, ((ListView) main.findViewById(R.id.mainLV)).getAdapter().getCount());
    }

    @Test
    public void aWrongPasswordSaysSoEvenAfterAnEarlierLoginScreen() {
        // The first login screen is finished before the second try, so the check covers a screen
        // opened after an earlier one.
        tryWrongPassword().finish();
        LoginActivity login = tryWrongPassword();
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    private LoginActivity tryWrongPassword() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.loginEmailET, "ann@advertiser.example");
        type(login, R.id.loginPwdET, "not-the-password");
        login.findViewById(R.id.loginBtn).performClick();
        TextView error = login.findViewById(R.id.loginErrorTV);
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_wrong), error.getText().toString());
        return login;
    }
}
