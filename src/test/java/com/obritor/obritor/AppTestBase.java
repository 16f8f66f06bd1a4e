package com.obritor.obritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obritor.obritor.connection.MobileWebApi;
import com.obritor.obritor.sqlite.TuMoDBController;
import com.obritor.obritor.ui.LoginActivity;
import com.obritor.obritor.ui.MainActivity;
import com.obritor.obritor.util.LoadingHelper;
import com.obritor.obritor.util.LoginUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.ObritorServer;

/**
 * Runs the app under Robolectric against a fresh stand-in server per test, reached through the
 * app's server setting, and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected ObritorServer server;

    @Before
    public void startServer() throws Exception {
        server = new ObritorServer(0);
        System.setProperty(MobileWebApi.SERVER_PROPERTY, server.url());
        // A process runs the app once; each test is a new process for the app's singletons.
        for (Class<?> type : new Class<?>[]{TuMoDBController.class, LoadingHelper.class, LoginUtil.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(MobileWebApi.SERVER_PROPERTY);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets time pass and answers come in until the condition holds (10 s at most). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        for (int tick = 0; tick < 400; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            pause();
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the answers and loads under way come in. */
    protected static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause();
        }
    }

    /** Waits until the value is as expected, letting the rows settle between tries. */
    protected static void eventually(Object expected, Supplier<Object> actual) {
        Object last = null;
        for (int i = 0; i < 40; i++) {
            try {
                last = actual.get();
                if (expected.equals(last)) {
                    return;
                }
            } catch (AssertionError e) {
                last = e.getMessage();
            }
            settle();
        }
        assertEquals(expected, last);
    }

    private static void pause() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the given one starts next, launched with the intent it sent. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitUntil(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(expected, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in on the login screen and returns the campaign list once it shows. */
    protected MainActivity signIn(String email, String password) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.loginEmailET, email);
        type(login, R.id.loginPwdET, password);
        login.findViewById(R.id.loginBtn).performClick();
        MainActivity main = follow(login, MainActivity.class);
        ListView list = main.findViewById(R.id.mainLV);
        waitUntil("campaigns", () -> list.getAdapter().getCount() > 0);
        return main;
    }

    /** The texts of the list's rows that are laid out, header rows included. */
    protected static List<String> rowTexts(ListView list, int textId) {
        settle();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && list.getFirstVisiblePosition() + i >= list.getHeaderViewsCount()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The laid-out row whose text view shows the text. */
    protected static View row(ListView list, int textId, String text) {
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())
                    && list.getFirstVisiblePosition() + i >= list.getHeaderViewsCount()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rowTexts(list, textId) + " children " + list.getChildCount()
                + " first " + list.getFirstVisiblePosition() + " count " + list.getCount() + " h " + list.getHeight());
    }

    /** Drags the view's front to the left; true when it stays open. */
    protected static boolean swipe(View view) {
        float y = view.getHeight() / 2f;
        float x = view.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(view, t, MotionEvent.ACTION_MOVE, x - step * 30, y);
        }
        touch(view, t, MotionEvent.ACTION_UP, x - 300, y);
        return view.findViewById(R.id.swipeFrontLL).getTranslationX() < 0;
    }

    /** Swipes the view open, then taps where the revealed action is. */
    protected static void swipeAndTapAction(View view) {
        assertTrue("the front did not open", swipe(view));
        tap(view, view.getWidth() - 5, view.getHeight() / 2f);
    }

    protected static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The column's values of each row, closing the cursor. */
    static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        cursor.close();
        return values;
    }

    /** An entity of the stand-in's data by its id key. */
    protected JSONObject stored(String list, String key, String id) throws Exception {
        JSONArray items = server.data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (id.equals(items.getJSONObject(i).optString(key))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + id + " in " + list);
    }

    protected static void assertVisible(View view) {
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
