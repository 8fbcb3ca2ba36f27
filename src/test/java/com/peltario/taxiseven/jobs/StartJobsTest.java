/*
 * Drives the app through start-up and its other entry paths under Robolectric, against the test
 * server of the base class, and checks both what the screens show and how often each server method
 * was called. Activities are started with launch and followed to the screen they hand over to.
 * Dialogs are read through their texts and closed with their own buttons. Because the server's
 * per-method call counts run on from signIn, one test compares counts taken before and after
 * instead of absolute values.
 */
package com.peltario.taxiseven.jobs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peltario.taxiseven.AppTestCase;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.services.RegistrationIntentService;
import com.peltario.taxiseven.services.TaxiGcmListenerService;
import com.peltario.taxiseven.ui.activity.LoginActivity;
import com.peltario.taxiseven.ui.activity.MainActivity;
import com.peltario.taxiseven.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs 1, 27, 28 and 29: the start chain, a push message, a partner link and an expired session. */
public class StartJobsTest extends AppTestCase {

    /**
     * Server methods a full start-up must call; the test checks that each one's count grew, not
     * the order of the calls.
     */
    private static final String[] CHAIN = {"getVersion", "checkSession", "setDeviceInfo", "getAllTariffs",
            "getAllPaymasterTokens", "getProfile"};

    @Test
    public void startRunsTheChainToTheMainScreen() {
        // signIn starts from the launcher with no session: the chain stops at checkSession and opens the login screen
        signIn("Анна", "79110000001");
        // Takes a baseline because signIn already made some of these calls, so absolute counts
        // could pass even if the second start skipped a call.
        int[] before = new int[CHAIN.length];
        for (int i = 0; i < CHAIN.length; i++) {
            before[i] = server.calls(CHAIN[i]);
        }
        // With a session now stored, this launch is expected to run the whole chain and end on the
        // main screen instead of the login screen.
        MainActivity main = follow(launch(), MainActivity.class);
        for (int i = 0; i < CHAIN.length; i++) {
            assertTrue(CHAIN[i], server.calls(CHAIN[i]) > before[i]);
        }
        runUntil("the call-taxi screen", () -> texts(main).contains(context.getString(R.string.fragment_call_taxi_title)));
    }

    @Test
    public void otherServerVersionAsksForAnUpdate() throws Exception {
        // A version that differs from the app's makes the splash stop at the first step of the
        // chain.
        server.setVersion("2.0");
        SplashActivity splash = launch();
        Dialog dialog = dialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(context.getString(R.string.splash_activity_not_supported_title)));
        click(dialog, R.id.alert_dialog_ok);
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app_id resource, so it follows any change to that id.
        assertEquals("market://details?id=" + context.getString(R.string.app_id), store.getDataString());
        assertTrue(splash.isFinishing());
        // Proves the chain halted before the session check.
        assertEquals(0, server.calls("checkSession"));

        // once the splash is gone, a late registration broadcast starts nothing
        controller(splash).destroy();
        // sendBroadcastSync delivers at once, and the sleep leaves time for any work it starts;
        // getVersion must stay at the one call made by the launch.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(RegistrationIntentService.REGISTRATION_COMPLETE));
        Thread.sleep(500);
        assertEquals(1, server.calls("getVersion"));
    }

    @Test
    public void serverThatDoesNotAnswerOffersRepeatAndCancel() throws Exception {
        // The port is read before stopping so the server can come back on the same port the app's
        // server_url points at.
        int port = Uri.parse(context.getString(R.string.server_url)).getPort();
        server.stop();
        SplashActivity splash = launch();
        List<String> shown = texts(dialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of(context.getString(R.string.repeat),
                context.getString(R.string.cancel_button))));
        // back does not close it: only its buttons do
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog(), R.id.alert_dialog_cancel);
        assertTrue(splash.isFinishing());

        // A second launch against the stopped server shows the same dialog again. The server
        // restarts before repeat is pressed, so the retry succeeds and, with no session, ends on
        // the login screen.
        SplashActivity again = launch();
        Dialog dialog = dialog();
        server.start(port);
        click(dialog, R.id.alert_dialog_ok);
        follow(again, LoginActivity.class);
    }

    @Test
    public void pushShowsANotificationThatOpensTheAppAndRefreshesTheOrder() {
        MainActivity main = signIn("Борис", "79110000002");
        runUntil("the order tracker", () -> polls() > 0);
        // Baseline of order requests before the push; the wait below needs a count above it.
        int polls = polls();
        Intent message = new Intent(context, TaxiGcmListenerService.class)
                .putExtra("from", "/topics/global").putExtra("param2", "Водитель выехал");
        // Delivers the message as a started command, with the topic in from and the shown text in
        // param2.
        Robolectric.buildService(TaxiGcmListenerService.class, message).create().startCommand(0, 1);
        // the clock stands still: only the push makes the app ask for the order before the next poll
        idleUntil("the order asked for again", () -> polls() > polls);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification is looked up under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(context.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Водитель выехал", shadowOf(notification).getContentText().toString());
        // The content intent's saved intent carries the push action, and launching it must still
        // reach the main screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.peltario.taxiseven.ACTION_OPEN_WITH_PUSH", open.getAction());
        follow(launch(open), MainActivity.class);
    }

    @Test
    public void partnerLinkOpensTheOrderFormFilledIn() {
        signIn("Вера", "79110000003");
        // A partner link carries the order id, both addresses as text and their coordinates as
        // latitude,longitude pairs.
        Intent link = new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("taxiseven").authority("order")
                .appendQueryParameter("oid", "4242")
                .appendQueryParameter("from_str", "Невский проспект, 20")
                .appendQueryParameter("to_str", "Садовая улица, 5")
                .appendQueryParameter("from", "59.9355,30.3250")
                .appendQueryParameter("to", "59.9270,30.3180").build());
        // With the BROWSABLE category, as a browser sends it, the manifest filter has to pick the
        // splash activity.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(SplashActivity.class.getName(), handler.activityInfo.name);
        // Makes the intent explicit so launch starts the resolved activity.
        link.setClassName(context, handler.activityInfo.name);
        MainActivity main = follow(launch(link), MainActivity.class);
        runUntil("the order form", () -> texts(main).containsAll(List.of("Невский проспект, 20", "Садовая улица, 5")));
    }

    @Test
    public void expiredSessionShowsADialogThenTheLoginScreen() {
        MainActivity main = signIn("Глеб", "79110000004");
        // Invalidates every session on the server; no call is made here, and the dialog comes from
        // the app's next request.
        server.endSessions();
        // the next poll of the order tracker gets the expired session
        Dialog dialog = dialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(context.getString(R.string.invalid_session)));
        click(dialog, R.id.alert_dialog_ok);
        follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    /**
     * Adds up both order-info methods, since the tracker may ask for the current order or for an
     * order by id.
     */
    private int polls() {
        return server.calls("getCurrentOrderInfo") + server.calls("getOrderInfo");
    }
}
