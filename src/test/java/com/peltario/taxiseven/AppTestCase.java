package com.peltario.taxiseven;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.peltario.taxiseven.ui.activity.LoginActivity;
import com.peltario.taxiseven.ui.activity.MainActivity;
import com.peltario.taxiseven.ui.activity.SplashActivity;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.ui.managers.TariffsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.TaxiServer;

/**
 * The app as its user starts it: the server stand-in on the port of the app's server_url, the device
 * inside the stand-in's city, activities launched from the launcher intent and followed as they start
 * each other, the main looper run while the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** A point on Nevsky prospect, inside the stand-in's city. */
    public static final double LATITUDE = 59.9350, LONGITUDE = 30.3250;

    protected TaxiServer server;
    protected Context context;
    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    @Before
    public void startServerAndPlaceDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new TaxiServer();
        // Keeps orders from moving on their own during a test; pastTrips lowers the step to 5 only
        // while a trip runs to completion, then sets 60000 again.
        server.setStepMillis(60000);
        // Only the port is taken from the app's server_url, so the app reaches this server with no
        // further setup.
        server.start(Uri.parse(context.getString(R.string.server_url)).getPort());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only a last known GPS fix is set. No location updates are ever sent, so the app finds
        // the device at LATITUDE, LONGITUDE from this fix alone.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void stopServer() {
        // the activities end, and with them the listeners of the process's one OrderTracker; the
        // process's managers forget the order and the default tariff, as a new process would
        for (ActivityController<?> started : mStarted) {
            started.close();
        }
        OrderTracker.instance().setCurrentOrderExplicitly(null);
        TariffsManager.instance().setDefaultTariff(null);
        // Stopped last, once the activities that could still call it are closed.
        server.stop();
    }

    /**
     * Runs the main looper (its clock too, a little at a time) and the services the app starts, as
     * the device would, until the condition holds.
     */
    public static void runUntil(String what, BooleanSupplier done) {
        waitFor(what, done, () -> {
            // Robolectric only records started services, so they are created and started here on
            // every step, as they appear.
            runStartedServices();
            // Each step moves the looper clock 100 ms. Each step also sleeps at least 10 ms, so
            // the 15 s wall-clock limit allows at most 1500 steps, about 150 s of app time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        });
    }

    /** Like runUntil, but without moving the clock, so nothing that waits for it runs. */
    public static void idleUntil(String what, BooleanSupplier done) {
        // idle() runs only messages already due at the current clock, so delayed posts never run
        // here.
        waitFor(what, done, () -> shadowOf(getMainLooper()).idle());
    }

    /** Runs the main looper a message at a time until the condition holds, so what the last one scheduled (a layout) waits. */
    public static void stepUntil(String what, BooleanSupplier done) {
        waitFor(what, done, () -> {
            // When the looper is idle the step only sleeps, so the wait then depends on another
            // thread, such as a server answer, posting work.
            if (!shadowOf(getMainLooper()).isIdle()) {
                shadowOf(getMainLooper()).runOneTask();
            }
        });
    }

    private static void waitFor(String what, BooleanSupplier done, Runnable step) {
        // The limit is wall-clock time: 15 s, whatever the looper's clock does.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any step, so one that already holds returns at once
        // without running the looper.
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The sleep gives the server's threads time to answer between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step.run();
        }
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        // getNextStartedService takes each intent off the queue, so every service is started once.
        // Services started while these run are picked up by the same loop.
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            try {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // A new instance is built for every intent and started with start id 1 and no
                // flags.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity the launcher intent names. */
    public SplashActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launcher);
        return launch(launcher);
    }

    /** Starts the splash with the intent of a notification or a link. */
    public SplashActivity launch(Intent intent) {
        return started(Robolectric.buildActivity(SplashActivity.class, intent));
    }

    /** Waits for the activity to start the next one, of the given class, and starts it. */
    public <T extends Activity> T follow(Activity from, Class<T> next) {
        // A one-slot array, since the lambda cannot assign a local.
        Intent[] started = new Intent[1];
        runUntil(next.getSimpleName(), () -> {
            // Intents for other classes are taken off the queue and dropped.
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(next.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started(Robolectric.buildActivity(next, started[0]));
    }

    /** The controller of a started activity, to recreate it as a rotation does, or destroy it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : mStarted) {
            // Compared by identity. After recreate, get() returns the new instance, so a recreated
            // activity is still found.
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    private <T extends Activity> T started(ActivityController<T> controller) {
        // Recorded before setup, so the activity is closed in stopServer even if setup fails.
        mStarted.add(controller);
        // setup() drives the activity through create, start, post-create, resume and visible.
        return controller.setup().get();
    }

    /** Signs in through the login screens with the code the server sent, and follows to the main screen. */
    public MainActivity signIn(String name, String phone) {
        LoginActivity login = follow(launch(), LoginActivity.class);
        type(login, R.id.fragment_login_name, name);
        // the field keeps the +7 of the phone; the user types the ten digits after it
        type(login, R.id.fragment_login_phone, phone.substring(1));
        click(login, R.id.fragment_login_continue);
        // Both conditions are needed, because the code may reach the server before the code screen
        // shows, or the screen may show first.
        runUntil("the SMS code", () -> server.lastSmsCode(phone) != null && login.findViewById(R.id.fragment_code_confirmation_code) != null);
        type(login, R.id.fragment_code_confirmation_code, server.lastSmsCode(phone));
        click(login, R.id.fragment_code_confirmation_continue);
        return follow(login, MainActivity.class);
    }

    public static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        ((EditText) view).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        // performClick returns false when the view has no click listener, so a click that does
        // nothing fails the test.
        assertTrue(view.performClick());
        // Only messages already due run here; delayed work is left for runUntil.
        shadowOf(getMainLooper()).idle();
    }

    /** The text on the screen (on a pager, on its shown page), not a field, that holds the words. */
    public static TextView find(View view, String words) {
        // Fields are skipped so typed text never matches. Views off screen, such as a pager's
        // other pages, fail the visible-rect check.
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().contains(words)
                && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            return (TextView) view;
        }
        // The search is depth first in child order, and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for a text on the screen holding the words and taps it, or the row it is on. */
    public static void tap(Activity activity, String words) {
        runUntil(words, () -> find(activity.getWindow().getDecorView(), words) != null);
        View view = find(activity.getWindow().getDecorView(), words);
        // Climbs to the nearest ancestor with a click listener, since a label inside a row may
        // have none.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        shadowOf(getMainLooper()).idle();
    }

    /** The screen shown in the main screen's content. */
    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_container);
    }

    /** An API call to the server with the user's session and further fields: its result. */
    public JsonObject api(String method, String fields) {
        // fields is appended after the session as it is, so it must start with a comma. For
        // example, ", "orderId": 7" makes {"session": "<session>", "orderId": 7}. The session is
        // the one the app holds, so a sign-in must come first.
        String body = "{\"session\": \"" + ClientSettingsManager.instance().getUserSession() + "\"" + fields + "}";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/" + method).openConnection();
            // Writing a body makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            // Only the "result" member is returned.
            return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("result");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits for a dialog to show. */
    public static Dialog dialog() {
        // Waits for the latest dialog to be showing, so an earlier, dismissed one is never
        // returned.
        runUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int id) {
        assertTrue(dialog.findViewById(id).performClick());
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the item of the main screen's toolbar menu, once the shown screen has made it. */
    public static void menuItem(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.activity_main_toolbar);
        // The items exist only once the shown screen has made its menu, so the item is awaited.
        runUntil("the menu item", () -> toolbar.getMenu().findItem(id) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A GONE or INVISIBLE view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Fields count too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
