/*
 * Exercises the drawer's account screens: cards, history with rating, forgotten things, quality
 * control, favourite addresses, help and about. Before each test a user signs in and lands on the
 * add-card screen, held in main for every helper. Past trips are made through direct API calls:
 * pastTrips shortens the server's step time until an order completes and then restores it. The
 * assertions join the texts on screen with the server's call counts and the bodies of the last
 * requests. clickRow scrolls a list until the row is bound before tapping it, and ok confirms the
 * latest dialog.
 */
package com.peltario.taxiseven.jobs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peltario.taxiseven.AppTestCase;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.activity.MainActivity;
import com.peltario.taxiseven.ui.adapters.PreloadingAdapter;
import com.peltario.taxiseven.ui.fragment.AddCardFragment;
import com.peltario.taxiseven.ui.fragment.FavoriteAddressesFragment;
import com.peltario.taxiseven.ui.fragment.HistoryOrderFragment;
import com.peltario.taxiseven.ui.fragment.OrderFlowFragment;
import com.peltario.taxiseven.ui.fragment.ProfileFragment;
import com.peltario.taxiseven.ui.fragment.ReviewCardFragment;
import com.peltario.taxiseven.ui.view.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 13-18 and 26: history, forgotten things, quality control, favourites, cards, help and about. */
public class AccountScreensJobsTest extends AppTestCase {

    /**
     * The address name that each order is sent with and that the history and trip field are
     * searched for.
     */
    private static final String TRIP = "Невский проспект, 10";
    /**
     * Extra fields for api(), which places them after the session, hence the leading comma; a
     * standard-tariff order with one address near TRIP's point.
     */
    private static final String ORDER = ", \"order\": {\"tariffType\": \"standard\", \"addresses\": [{\"address\": "
            + "{\"name\": \"" + TRIP + "\", \"point\": {\"latitude\": 59.9354, \"longitude\": 30.3251}}}]}";

    private MainActivity main;

    @Before
    public void signInAsANewUser() {
        // The same phone in every test is fine, because each test gets a new TaxiServer from the
        // base class's @Before, which JUnit runs first.
        main = signIn("Анна", "79210000017");
        runUntil("the add-card screen", () -> shown(main) instanceof AddCardFragment);
    }

    @Test
    public void addCardRefusesAWrongLengthNumberThenTiesTheCard() {
        // a slash typed after one digit of the expiry is dropped
        EditText expiry = main.findViewById(R.id.fragment_add_card_expiration_date);
        // A slash appended after one digit leaves the text "1", so the field's own handling drops
        // it.
        expiry.setText("1");
        expiry.append("/");
        assertEquals("1", expiry.getText().toString());

        // Twelve digits are refused on the device: the number field shows the length error and no
        // token is requested.
        fillCard("411111111111");
        EditText number = main.findViewById(R.id.fragment_add_card_number);
        assertEquals(context.getString(R.string.fragment_add_card_wrong_number_length), String.valueOf(number.getError()));
        assertEquals(0, server.calls("createPaymasterToken"));

        fillCard("4111111111111111");
        runUntil("the card in the drawer", () -> visible(R.id.viewgroup_menu_bank_card_container));
        // The drawer shows the card type and the last four digits of 4111111111111111.
        assertEquals("VISA *1111", text(R.id.viewgroup_menu_bank_card_number_text_view));
        assertEquals(context.getString(R.string.fragment_review_card_tie), ShadowToast.getTextOfLatestToast());
        // After the card is tied, the main screen moves on to ordering.
        assertTrue(shown(main) instanceof OrderFlowFragment);
    }

    @Test
    public void aCardAddedFromTheProfileIsOpenedFromTheDrawerAndDeleted() {
        click(main, R.id.viewgroup_menu_user_info_container);
        // A card added from the profile returns to the profile rather than to ordering, as the
        // wait below expects.
        click(main, R.id.fragment_profile_add_cart);
        fillCard("5555555555554444");
        runUntil("the card in the profile", () -> shown(main) instanceof ProfileFragment
                && ((ViewGroup) main.findViewById(R.id.fragment_profile_cards_container)).getChildCount() == 1);

        click(main, R.id.viewgroup_menu_bank_card_container);
        assertTrue(shown(main) instanceof ReviewCardFragment);
        // The review screen shows the type with the last four digits of 5555555555554444 and the
        // expiry typed in fillCard.
        assertTrue(texts(content()).containsAll(List.of("MASTER *4444", "12/30")));
        menuItem(main, R.id.fragment_review_card_delete);
        ok();
        // Once the card is deleted, the drawer shows the tie-card row in place of the card.
        runUntil("the tie-card row again", () -> visible(R.id.viewgroup_menu_register_card_container));
        assertEquals(1, server.calls("deletePaymasterToken"));
    }

    @Test
    public void historyLoadsTheSecondPageOpensAPastTripAndRatesIt() throws Exception {
        // One completed trip and ten cancelled ones make eleven, one more than the first page of
        // ten.
        pastTrips(10);
        // the first load fails while the server is away; the retry shows the trips alone
        int port = Uri.parse(server.getUrl()).getPort();
        server.stop();
        click(main, R.id.viewgroup_menu_history_travel_text_view);
        runUntil("the not-found text", () -> visible(R.id.fragment_history_travel_not_found));
        server.start(port);
        // The retry button is found by its text and tapped once the server is back.
        tap(main, context.getString(R.string.repeat));
        RecyclerView list = main.findViewById(R.id.fragment_history_travel_recycler_view);
        // loaded counts the trips the wrapped adapter holds, so the ten means the first page only.
        runUntil("the first page", () -> loaded(list) == 10);
        assertFalse(visible(R.id.fragment_history_travel_not_found));
        // Scrolling to position 10, past the first page, makes the list ask for the second page,
        // and the count reaches eleven.
        list.scrollToPosition(10);
        runUntil("the second page", () -> loaded(list) == 11);
        // Position 10 is the eleventh trip, which the second page brought; the wait below expects
        // it to be rateable.
        clickRow(list, 10);
        runUntil("the past trip", () -> shown(main) instanceof HistoryOrderFragment && visible(R.id.fragment_history_order_rate));
        assertTrue(texts(content()).contains(TRIP));

        click(main, R.id.fragment_history_order_rate);
        ((RatingBar) main.findViewById(R.id.fragment_order_completed_rating_bar)).setCurrentRating(4);
        type(main, R.id.fragment_order_completed_comment_edit_text, "Чистая машина");
        click(main, R.id.fragment_order_completed_send_order_text_view);
        runUntil("the score", () -> shown(main) instanceof HistoryOrderFragment && visible(R.id.fragment_history_order_rating));
        assertEquals(context.getString(R.string.fragment_history_order_rating, 4), text(R.id.fragment_history_order_rating));
    }

    @Test
    public void forgottenThingsAreReportedOnAPastTrip() {
        // With zero cancelled trips, the history holds just the completed one, which chooseTheTrip
        // picks.
        int trip = pastTrips(0);
        click(main, R.id.viewgroup_menu_forget_things_text_view);
        chooseTheTrip();
        send("Чёрный зонт");
        JsonObject sent = server.lastRequest("setForgottenThings");
        // The report is tied to the chosen trip through its order id.
        assertEquals(trip, sent.get("orderId").getAsInt());
        assertEquals("Чёрный зонт", sent.get("text").getAsString());
    }

    @Test
    public void qualityControlSendsGeneralFeedbackAndAComplaintAboutATrip() {
        int trip = pastTrips(0);
        click(main, R.id.viewgroup_menu_quality_control_text_view);
        // Without a chosen trip the message goes out as general feedback, through createFeedback.
        send("Спасибо");
        assertEquals("Спасибо", server.lastRequest("createFeedback").get("text").getAsString());

        // With a trip chosen, the same screen sends a complaint about that order through
        // createOrderFeedback.
        chooseTheTrip();
        send("Водитель курил");
        assertEquals(trip, server.lastRequest("createOrderFeedback").get("orderId").getAsInt());
    }

    @Test
    public void favouriteAddressesAreAddedEditedAndDeleted() {
        click(main, R.id.viewgroup_menu_favorite_addresses_text_view);
        // A new user has no favourites, so the not-found text shows first.
        runUntil("the empty list", () -> visible(R.id.fragment_favorite_addresses_not_found));
        click(main, R.id.fragment_favorite_addresses_add);
        type(main, R.id.fragment_add_favorite_address_street, "Литейный");
        type(main, R.id.fragment_add_favorite_address_house, "5");
        RecyclerView found = main.findViewById(R.id.fragment_add_favorite_address_recycler_view);
        // Search results arrive asynchronously once street and house are typed.
        runUntil("the address found", () -> found.getAdapter().getItemCount() > 0);
        clickRow(found, 0);
        click(main, R.id.fragment_add_favorite_address_type);
        // Row 2 of the type list is work, as the wait below confirms.
        clickRow(main.findViewById(R.id.fragment_favorite_addresses_type_recycler_view), 2);
        String work = context.getString(R.string.type_name_work);
        runUntil("the type chosen", () -> texts(content()).contains(work));
        menuItem(main, R.id.fragment_favorite_addresses_done);
        // The saved name is the search result's full address, not the typed street.
        assertTrue(texts(favourites()).containsAll(List.of(work, "Литейный проспект, 5")));

        clickRow(favourites(), 0);
        // The porch is typed before the type screen is visited; the porch value in the server's
        // request proves it was not lost.
        type(main, R.id.fragment_add_favorite_address_porch, "3");
        // the typed porch outlives a visit to the type screen
        click(main, R.id.fragment_add_favorite_address_type);
        // Row 1 is home.
        clickRow(main.findViewById(R.id.fragment_favorite_addresses_type_recycler_view), 1);
        String home = context.getString(R.string.type_name_home);
        runUntil("the type changed", () -> texts(content()).contains(home));
        menuItem(main, R.id.fragment_favorite_addresses_done);
        // The row is taken after the update so that its delete button can be pressed below.
        View row = favourites().getChildAt(0);
        JsonObject updated = server.lastRequest("updateFavoriteAddress").getAsJsonObject("favoriteAddress");
        assertEquals("3", updated.getAsJsonObject("address").get("porch").getAsString());

        assertTrue(row.findViewById(R.id.recycler_view_favorite_addresses_delete).performClick());
        ok();
        runUntil("the empty list", () -> visible(R.id.fragment_favorite_addresses_not_found));
        assertEquals(1, server.calls("deleteFavoriteAddress"));
    }

    @Test
    public void helpDialsTheDispatcherAndAboutShowsTheVersion() {
        click(main, R.id.viewgroup_menu_help_text_view);
        assertTrue(texts(content()).contains(context.getString(R.string.fragment_help_how_to_order_text)));
        // The dispatcher's number goes to a dial intent, not a call, and its data must match the
        // phone resource.
        click(main, R.id.fragment_help_call_dispatcher);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(context.getString(R.string.phone_number_dispatcher), dial.getDataString());

        click(main, R.id.viewgroup_menu_about_text_view);
        assertTrue(texts(content()).containsAll(List.of(context.getString(R.string.app_name),
                context.getString(R.string.fragment_about_version, "3.2.0"))));
    }

    private RecyclerView favourites() {
        // Waits for the list with exactly one saved address, bound as a child.
        runUntil("the favourite", () -> shown(main) instanceof FavoriteAddressesFragment
                && ((RecyclerView) main.findViewById(R.id.fragment_favorite_addresses_recycler_view)).getChildCount() == 1);
        return main.findViewById(R.id.fragment_favorite_addresses_recycler_view);
    }

    private void fillCard(String number) {
        // Only the number changes between calls; owner, expiry and CVV stay valid, so the number
        // alone decides the outcome.
        type(main, R.id.fragment_add_card_number, number);
        type(main, R.id.fragment_add_card_card_owner, "ANNA PETROVA");
        type(main, R.id.fragment_add_card_expiration_date, "12/30");
        type(main, R.id.fragment_add_card_cvv, "123");
        click(main, R.id.fragment_add_card_tie);
    }

    /** The trip field opens the history; a tap on the trip brings it back. */
    private void chooseTheTrip() {
        // The trip field opens the history list that is used for choosing.
        click(main, R.id.fragment_forget_things_order);
        RecyclerView list = main.findViewById(R.id.fragment_history_travel_recycler_view);
        runUntil("the trips", () -> loaded(list) > 0);
        clickRow(list, 0);
        // The wait needs the trip field back on screen and showing the trip's address.
        runUntil("the trip chosen", () -> main.findViewById(R.id.fragment_forget_things_order) != null
                && text(R.id.fragment_forget_things_order).contains(TRIP));
    }

    /** Sends the message and closes the "sent" dialog. */
    private void send(String message) {
        type(main, R.id.fragment_forget_things_message, message);
        click(main, R.id.fragment_forget_things_send);
        // The sent dialog must appear before ok closes it.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(context.getString(R.string.fragment_forget_things_sent)));
        ok();
    }

    /** Trips made through the API (the order screens are other jobs): one completed, unrated, then cancelled ones. */
    private int pastTrips(int cancelled) {
        // createOrder answers with the new order, whose id identifies the completed trip.
        int trip = api("createOrder", ORDER).getAsJsonObject("order").get("id").getAsInt();
        // A 5 ms step lets the server move this order on to completed quickly while getOrderInfo
        // is polled.
        server.setStepMillis(5);
        runUntil("the trip completed", () -> "completed".equals(
                api("getOrderInfo", ", \"orderId\": " + trip).getAsJsonObject("order").get("status").getAsString()));
        // The step goes back to the base class's 60000 ms, so the orders made next stay where they
        // are until cancelled.
        server.setStepMillis(60000);
        for (int i = 0; i < cancelled; i++) {
            // Each extra order is cancelled straight after creation; its id element is pasted into
            // the JSON as a number.
            api("cancelOrder", ", \"orderId\": " + api("createOrder", ORDER).getAsJsonObject("order").get("id"));
        }
        return trip;
    }

    private View content() {
        return main.findViewById(R.id.activity_main_content_container);
    }

    private boolean visible(int id) {
        View view = main.findViewById(id);
        // A view that is missing counts as not visible, so the waits can run before a screen
        // exists.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int loaded(RecyclerView history) {
        // The count comes from the adapter the PreloadingAdapter wraps, not from the list's own
        // adapter.
        return ((PreloadingAdapter<?, ?>) history.getAdapter()).getWrappedAdapter().getItemCount();
    }

    private static void clickRow(RecyclerView list, int position) {
        // A row off screen has no view holder, so the list is scrolled and the test waits for
        // binding before the click.
        list.scrollToPosition(position);
        runUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performClick());
        shadowOf(getMainLooper()).idle();
    }

    private static void ok() {
        assertTrue(dialog().findViewById(R.id.alert_dialog_ok).performClick());
        // Running the looper lets the dialog's click take effect before the caller's next step.
        shadowOf(getMainLooper()).idle();
    }
}
