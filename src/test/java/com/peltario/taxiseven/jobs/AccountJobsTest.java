/*
 * Drives the sign-in, profile, logout and promo-code screens as a user does against TaxiServer. It
 * checks what the screens show and what the server received, through its call counts, stored
 * profiles and last SMS codes. Each test uses its own phone number, so one test's state on the
 * server never meets another's. backBeforeTheAnswer locks the server object while it taps and
 * presses back, then waits for the request to be counted. activate reaches the promo-code field
 * from the drawer and sends a code.
 */
package com.peltario.taxiseven.jobs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peltario.taxiseven.AppTestCase;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.activity.LoginActivity;
import com.peltario.taxiseven.ui.activity.MainActivity;
import com.peltario.taxiseven.ui.fragment.AddCardFragment;
import com.peltario.taxiseven.ui.fragment.FreeTravelsFragment;
import com.peltario.taxiseven.ui.fragment.ProfileEditFragment;
import com.peltario.taxiseven.ui.fragment.ProfileFragment;
import com.peltario.taxiseven.ui.fragment.SexFragment;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;

import org.junit.Test;

import java.util.List;

/** Jobs 2 and 19-24: signing in, the profile and its edit, logging out, free rides and promo codes. */
public class AccountJobsTest extends AppTestCase {

    @Test
    public void signInByPhoneAndSmsCodeOpensTheAddCardScreen() {
        // the screen is turned on the way: the login screen, then the code screen stay
        LoginActivity turned = controller(follow(launch(), LoginActivity.class)).recreate().get();
        // The title after recreate shows that the login screen, not the splash, came back.
        assertEquals(context.getString(R.string.activity_login_title), turned.getTitle().toString());
        // The name is typed into the recreated activity, so the value that reaches the server
        // comes from the new instance.
        type(turned, R.id.fragment_login_name, "Дарья");
        ((EditText) turned.findViewById(R.id.fragment_login_phone)).append("9110000011");
        // The ten digits give the phone 79110000011, which the greeting below shows formatted as
        // +7 (911) 000-00-11.
        click(turned, R.id.fragment_login_continue);
        runUntil("the code screen", () -> turned.findViewById(R.id.fragment_code_confirmation_code) != null);
        // This is a second recreate, now on the code screen; the greeting check proves that the
        // screen and the number the code went to survived it.
        LoginActivity login = controller(turned).recreate().get();
        assertTrue(texts(login).contains(context.getString(R.string.fragment_code_confirmation_greeting, "+7 (911) 000-00-11")));
        // The server keys SMS codes by the phone's digits without a plus.
        type(login, R.id.fragment_code_confirmation_code, server.lastSmsCode("79110000011"));
        click(login, R.id.fragment_code_confirmation_continue);
        MainActivity main = follow(login, MainActivity.class);
        // Straight after sign-in, the main screen of this user opens on the add-card screen.
        runUntil("the add-card screen", () -> shown(main) instanceof AddCardFragment);
        assertEquals(context.getString(R.string.fragment_add_card_title), main.getTitle().toString());
        // The name typed before both recreations is the one stored in the server's profile.
        assertEquals("Дарья", server.profileOf("79110000011").get("name").getAsString());
    }

    @Test
    public void signInRefusesAShortPhoneAndCountsDownWrongCodes() {
        LoginActivity login = follow(launch(), LoginActivity.class);
        type(login, R.id.fragment_login_name, "Егор");
        // Five digits are too few, so the app refuses the number itself: the field shows the
        // length error and no register call is made.
        type(login, R.id.fragment_login_phone, "91100");
        click(login, R.id.fragment_login_continue);
        EditText phone = login.findViewById(R.id.fragment_login_phone);
        assertEquals(context.getString(R.string.activity_login_wrong_phone_length), String.valueOf(phone.getError()));
        assertEquals(0, server.calls("register"));

        // the user completes the number
        phone.append("00012");
        // The appended digits make ten digits in all, the phone 79110000012, so this time the code
        // is requested.
        click(login, R.id.fragment_login_continue);
        runUntil("the code screen", () -> login.findViewById(R.id.fragment_code_confirmation_code) != null);
        // Five wrong codes in all: the first four answers show the attempts left, counting 4, 3,
        // 2, 1, and each dialog is closed.
        for (int left = 4; left > 0; left--) {
            type(login, R.id.fragment_code_confirmation_code, "00000");
            click(login, R.id.fragment_code_confirmation_continue);
            Dialog dialog = dialog();
            assertTrue(texts(dialog.getWindow().getDecorView()).contains("Неверный код из SMS "
                    + context.getString(R.string.fragment_code_verification_error, left)));
            click(dialog, R.id.alert_dialog_ok);
        }
        // The fifth wrong code sends the user back to the phone screen instead of showing a
        // dialog.
        type(login, R.id.fragment_code_confirmation_code, "00000");
        click(login, R.id.fragment_code_confirmation_continue);
        runUntil("the login screen again", () -> login.findViewById(R.id.fragment_code_confirmation_code) == null
                && login.findViewById(R.id.fragment_login_phone) != null);
        // There is one confirmRegistration call per wrong code.
        assertEquals(5, server.calls("confirmRegistration"));

        // a code sent and the code screen left before the answer
        type(login, R.id.fragment_login_phone, "+79110000012");
        click(login, R.id.fragment_login_continue);
        runUntil("the code screen", () -> login.findViewById(R.id.fragment_code_confirmation_code) != null);
        type(login, R.id.fragment_code_confirmation_code, "00000");
        // The confirm tap goes through the helper, so back is pressed before the answer arrives.
        backBeforeTheAnswer(login, "confirmRegistration", () -> click(login, R.id.fragment_code_confirmation_continue));
    }

    @Test
    public void drawerHeaderShowsTheProfile() {
        MainActivity main = signIn("Жанна", "79110000013");
        // The counts are taken before the profile opens, so the wait needs calls made by the
        // profile screen itself, not those from sign-in.
        int profiles = server.calls("getProfile"), cards = server.calls("getAllPaymasterTokens");
        click(main, R.id.viewgroup_menu_user_info_container);
        // The wait also needs the progress bar gone, so the texts read below are the loaded
        // profile, not a placeholder state.
        runUntil("the profile", () -> shown(main) instanceof ProfileFragment
                && server.calls("getProfile") > profiles && server.calls("getAllPaymasterTokens") > cards
                && main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        List<String> shown = texts(shown(main).getView());
        // A new user has no sex set and zero promo points; the phone is shown as +7 911 000-00-13.
        assertTrue(shown.toString(), shown.containsAll(List.of("Жанна", "+7 911 000-00-13",
                context.getString(R.string.fragment_sex_unknown), "Промобаллы: 0")));
    }

    @Test
    public void editedProfileReachesTheServer() {
        MainActivity main = signIn("Зоя", "79110000014");
        click(main, R.id.viewgroup_menu_user_info_container);
        runUntil("the profile", () -> shown(main) instanceof ProfileFragment);
        click(main, R.id.fragment_profile_edit);
        runUntil("the edit screen", () -> shown(main) instanceof ProfileEditFragment);
        type(main, R.id.fragment_profile_edit_name, "Зоя Петрова");
        click(main, R.id.fragment_profile_edit_birthday_container);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months count from zero, so 4 is May: the screen shows 17.05.1990 and the
        // server stores 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(main, R.id.fragment_profile_edit_sex_container);
        runUntil("the sex screen", () -> shown(main) instanceof SexFragment);
        RecyclerView sexes = main.findViewById(R.id.fragment_sex_recycler);
        // The sex list is filled asynchronously, so the test waits until both rows are bound.
        runUntil("the rows", () -> sexes.getChildCount() == 2);
        // The second row (index 1) is female, as the checks at the edit screen and on the server
        // confirm.
        assertTrue(sexes.getChildAt(1).performClick());
        runUntil("the edit screen again", () -> shown(main) instanceof ProfileEditFragment);
        assertTrue(texts(shown(main).getView()).containsAll(List.of("17.05.1990", context.getString(R.string.fragment_sex_female))));
        // Save sits in the toolbar menu, which the edit screen creates, so menuItem waits for it.
        menuItem(main, R.id.fragment_profile_edit_menu_save);
        runUntil("the new profile", () -> shown(main) instanceof ProfileFragment
                && texts(shown(main).getView()).containsAll(List.of("Зоя Петрова", "17.05.1990")));
        JsonObject profile = server.profileOf("79110000014");
        assertEquals("Зоя Петрова", profile.get("name").getAsString());
        assertEquals("1990-05-17", profile.get("birthday").getAsString());
        assertEquals("female", profile.get("gender").getAsString());

        // a save sent and the edit screen left before the answer
        click(main, R.id.fragment_profile_edit);
        // The edit screen reopens with the saved profile for a second save that is abandoned.
        runUntil("the edit screen", () -> shown(main) instanceof ProfileEditFragment);
        backBeforeTheAnswer(main, "updateProfile", () -> menuItem(main, R.id.fragment_profile_edit_menu_save));
    }

    @Test
    public void logoutReturnsToTheLoginScreen() {
        MainActivity main = signIn("Игорь", "79110000015");
        click(main, R.id.viewgroup_menu_user_info_container);
        runUntil("the profile", () -> shown(main) instanceof ProfileFragment);
        // Logout asks first; only the dialog's OK calls the server and leaves for the login
        // screen.
        menuItem(main, R.id.fragment_profile_logout);
        Dialog confirm = dialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(context.getString(R.string.fragment_profile_exit_confirm)));
        click(confirm, R.id.alert_dialog_ok);
        LoginActivity login = follow(main, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.fragment_login_phone));
        // Exactly one logout call, made after the confirmation.
        assertEquals(1, server.calls("logout"));
        // The stored session becomes an empty string, not null, after logout.
        assertTrue(ClientSettingsManager.instance().getUserSession().isEmpty());
    }

    @Test
    public void profileShowsTheFreeRides() {
        MainActivity main = signIn("Кира", "79110000016");
        click(main, R.id.viewgroup_menu_user_info_container);
        runUntil("the profile", () -> shown(main) instanceof ProfileFragment
                && main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Before any code is activated, the free-rides block of a new user is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_profile_free_travels_container).getVisibility());
        // The code FREERIDE gives this user two free rides, as the count below checks.
        activate(main, "FREERIDE");
        click(dialog(), R.id.alert_dialog_ok);
        // The profile is opened again so that it reloads and shows the new free rides.
        click(main, R.id.viewgroup_menu_user_info_container);
        runUntil("the free rides", () -> shown(main) instanceof ProfileFragment
                && main.findViewById(R.id.fragment_profile_free_travels_container).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) main.findViewById(R.id.fragment_profile_count_free_travels)).getText().toString());
        click(main, R.id.fragment_profile_free_travels_container);
        runUntil("the free rides screen", () -> shown(main) instanceof FreeTravelsFragment);
        assertTrue(texts(shown(main).getView()).contains(context.getString(R.string.fragment_free_travels_count, 2)));
    }

    @Test
    public void drawerSharesOwnPromoCode() {
        MainActivity main = signIn("Лев", "79110000017");
        // The code is read from the server's profile, so the check covers what the server issued,
        // not a value known to the test.
        String code = server.profileOf("79110000017").get("userPromoCode").getAsString();
        // The promo-points row of the drawer opens the screen that shows the code and the share
        // button.
        click(main, R.id.viewgroup_menu_promo_points_text_view);
        runUntil("the promo code", () -> texts(main).contains(code));
        click(main, R.id.fragment_free_travels_social_share);
        // Sharing starts a chooser that wraps the ACTION_SEND intent carrying the message.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.fragment_promo_points_text_message, code), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void promoCodeIsActivatedAndAnUnknownOneRefused() {
        MainActivity main = signIn("Мира", "79110000018");
        activate(main, "WELCOME");
        Dialog done = dialog();
        // The dialog holds exactly three texts in layout order: the title, the server's message
        // and the button.
        assertEquals(List.of(context.getString(R.string.fragment_promotional_codes_promo_active),
                "Начислено 300 промо-баллов на 30 дней", "OK"), texts(done.getWindow().getDecorView()));
        click(done, R.id.alert_dialog_ok);
        assertEquals(300, server.profileOf("79110000018").get("promoPoints").getAsInt());
        EditText field = main.findViewById(R.id.fragment_promotional_codes_promo_code);
        // After a code is accepted, the field is emptied.
        assertEquals("", field.getText().toString());

        type(main, R.id.fragment_promotional_codes_promo_code, "NOSUCH");
        click(main, R.id.fragment_promotional_codes_promo_activate);
        Dialog refused = dialog();
        // Index 1 is the message, after the title, as in the success dialog.
        String message = texts(refused.getWindow().getDecorView()).get(1);
        assertTrue(message, message.startsWith("Промокод не найден")
                && message.endsWith(context.getString(R.string.fragment_promotional_codes_promo_not_active)));
        // After a refusal, the typed code stays in the field for correction.
        assertEquals("NOSUCH", field.getText().toString());
    }

    /**
     * Taps, and presses back while the server holds its answer to the request the tap sent; the
     * screen below then takes touches again.
     */
    private void backBeforeTheAnswer(Activity activity, String method, Runnable tap) {
        // Taken before the tap, so the wait below needs this request and not an earlier one.
        int calls = server.calls(method);
        // The tap, the back press and the looper run all happen while the test holds the lock on
        // the server object.
        synchronized (server) {
            tap.run();
            activity.onBackPressed();
            // Running the looper here carries out the back press while the lock is still held.
            shadowOf(getMainLooper()).idle();
        }
        runUntil("the answer", () -> server.calls(method) > calls);
        // The screen left behind must not stay untouchable once the answer is in; the wait ends
        // when FLAG_NOT_TOUCHABLE is clear.
        runUntil("the window to take touches", () ->
                (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
    }

    /** Opens the promo codes from the drawer and sends the code. */
    private void activate(MainActivity main, String code) {
        click(main, R.id.viewgroup_menu_promotional_codes_text_view);
        // The drawer item opens the promo-code screen asynchronously, so the test waits for its
        // field.
        runUntil("the promo codes", () -> main.findViewById(R.id.fragment_promotional_codes_promo_code) != null);
        type(main, R.id.fragment_promotional_codes_promo_code, code);
        click(main, R.id.fragment_promotional_codes_promo_activate);
    }
}
