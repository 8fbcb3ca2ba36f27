/*
 * Robolectric tests that drive MainActivity through the call-taxi map, the address picker and the
 * current-order screen against the scripted test server. They check both what the screens show and
 * what the server logged as each request's body. Every test starts with map(), which signs in and
 * waits for an address under the map. call() then creates an order and waits for the search, and
 * accept() adds one server step so a driver takes it. The static view readers return null for a
 * hidden, absent or empty view, so a runUntil condition can wait for text to appear or change.
 */
package com.peltario.taxiseven.jobs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.peltario.taxiseven.AppTestCase;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.activity.MainActivity;
import com.peltario.taxiseven.ui.managers.OrderTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4, 6, 8 and 9: ordering from the map, the pick-up address, the search, the accepted order. */
public class MapOrderJobsTest extends AppTestCase {

    @Test
    public void ordersATaxiAtOnceFromTheMap() {
        MainActivity main = map();
        String first = address(main);
        // The estimate must be a whole number of minutes; any number passes, so the test does not
        // depend on where the scripted cars stand.
        assertTrue(shown(main, R.id.fragment_call_taxi_time_text_view).matches("Машина через ~\\d+ мин"));
        // the finger moves left: the map's centre moves east
        drag(main.findViewById(R.id.fragment_call_taxi_map_overlay_container), -150);
        // first was read before the drag, so this waits for a new lookup, not for the old address
        // to reappear.
        runUntil("the address at the new centre", () -> address(main) != null && !first.equals(address(main)));
        JsonObject point = server.lastRequest("getLocationInfo").getAsJsonObject("point");
        // A 150 px leftward drag must shift the requested point more than 0.01 degrees east of the
        // starting longitude.
        assertTrue(point.get("longitude").getAsDouble() > LONGITUDE + 0.01);
        String moved = address(main);
        call(main);
        // The pick-up's name in createOrder is the city prefix followed by the address the map
        // showed after the drag.
        assertEquals("Санкт-Петербург, " + moved, pickUp().getAsJsonObject("address").get("name").getAsString());
    }

    @Test
    public void cancelsWhileSearchingAndAfterALongSearchCallsTheDispatcher() {
        MainActivity main = map();
        call(main);
        // Read while the order is still tracked, because the cancel below ends it.
        int id = OrderTracker.instance().getCurrentOrder().getId();
        click(main, R.id.fragment_call_taxi_cancel_call_text_view);
        answer("Отменить заказ?", R.id.alert_dialog_ok);
        runUntil("the map again", () -> !main.findViewById(R.id.fragment_call_taxi_search_container).isShown());
        // The cancel request names the same order the search screen was showing.
        assertEquals(id, server.lastRequest("cancelOrder").get("orderId").getAsInt());

        call(main);
        server.lengthenSearches(100);
        // the next poll of the order tells the search has lasted over 90 s
        answer(main.getString(R.string.fragment_call_taxi_operator_text), R.id.alert_dialog_ok);
        click(main, R.id.fragment_call_taxi_call_operator_text_view);
        Intent dial = started(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+78120000000", dial.getDataString());
        // The second order's id is expected to be id + 1, so this relies on the server numbering
        // orders one after another; after the operator prompt it is cancelled through
        // cancelNewOrder, not cancelOrder.
        assertEquals(id + 1, server.lastRequest("cancelNewOrder").get("orderId").getAsInt());
    }

    @Test
    public void callsTheDriver() throws Exception {
        // a dialer on the device
        ComponentName dialer = new ComponentName("dialer", "dialer.Dial");
        // The dialer is registered with a filter for ACTION_DIAL on tel: data, so the package
        // manager can resolve the intent the call button sends.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        MainActivity main = map();
        accept(main);
        assertEquals("Иван", shown(main, R.id.fragment_current_order_driver_name_text_view));
        click(main, R.id.fragment_current_order_call_driver_image_view);
        Intent intent = started(main);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+79210000001", intent.getDataString());
    }

    @Test
    public void cancelsAnAcceptedOrderButNotWhileTravelling() {
        MainActivity main = map();
        accept(main);
        int id = OrderTracker.instance().getCurrentOrder().getId();
        // menu() idles the main looper first, so the item reflects the current-order fragment's
        // menu.
        MenuItem cancel = menu(main).findItem(R.id.fragment_current_order_menu_cancel_button);
        assertTrue(cancel.isVisible());
        // The cancel item is an action view, so the click goes to that view and not through the
        // menu.
        assertTrue(cancel.getActionView().performClick());
        answer("Отменить заказ?", R.id.alert_dialog_ok);
        runUntil("the map again", () -> address(main) != null);
        assertEquals(id, server.lastRequest("cancelOrder").get("orderId").getAsInt());

        accept(main);
        // the driver drives up (2 steps) and waits (2 steps), then the trip begins
        for (int i = 0; i < 4; i++) {
            server.step();
        }
        String travelling = main.getString(R.string.fragment_current_order_traveling_title);
        runUntil("the trip", () -> travelling.equals(main.getTitle().toString()));
        // Once the title says travelling, the cancel item is hidden again.
        assertFalse(menu(main).findItem(R.id.fragment_current_order_menu_cancel_button).isVisible());
    }

    @Test
    public void typesTheStreetAndHouseAndACommentForTheDriver() {
        MainActivity main = map();
        click(main, R.id.fragment_call_taxi_edit_address_button);
        // The house is typed before the street, yet the logged query joins them as street then
        // house with a space.
        type(main, R.id.fragment_detailed_address_house, "1");
        type(main, R.id.fragment_detailed_address_street, "Несуществующая");
        runUntil("not found", () -> main.findViewById(R.id.fragment_addresses_enter_not_found).isShown());
        assertEquals("Несуществующая 1", server.lastRequest("getAddressByQuery").get("query").getAsString());
        type(main, R.id.fragment_detailed_address_street, "Литейный");
        type(main, R.id.fragment_detailed_address_house, "10");
        // Taps the suggestion row, which the test then expects to show on the map.
        tap(main, "Литейный проспект, 10");
        // The clarification page opens from a toolbar menu item, not a button.
        menuItem(main, R.id.fragment_detailed_address_clarification);
        type(main, R.id.fragment_detailed_address_clarification_comment, "У шлагбаума");
        click(main, R.id.fragment_detailed_address_clarification_add);
        menuItem(main, R.id.fragment_detailed_address_done);
        runUntil("the typed address on the map", () -> "Литейный проспект, 10".equals(address(main)));
        call(main);
        // The comment added on the clarification page goes out as the pick-up's commentary.
        assertEquals("У шлагбаума", pickUp().get("commentary").getAsString());
    }

    @Test
    public void picksThePickUpFromTheListsAndThenOnTheMap() throws Exception {
        MainActivity main = map();
        String recent = address(main);
        call(main);
        click(main, R.id.fragment_call_taxi_cancel_call_text_view);
        answer("Отменить заказ?", R.id.alert_dialog_ok);
        // The favourite is created directly through the server API, not the UI, so the picker's
        // favourites page lists it with its commentary.
        api("createFavoriteAddress", ", \"favoriteAddress\": {\"commentary\": \"Код 15\", \"address\": {\"name\": \"Садовая улица, 5\","
                + " \"point\": {\"latitude\": 59.93992, \"longitude\": 30.33091}}}");
        click(main, R.id.fragment_call_taxi_edit_address_button);
        // a swipe or a tap on a tab ends on the page (a smooth scroll moves on only as the pager is drawn)
        ViewPager pages = main.findViewById(R.id.fragment_detailed_address_viewpager);
        // Page i + 1 of the picker is expected to show rows[i]: the recent trip on page 1, the
        // favourite on page 2, then four further rows.
        String[] rows = {recent, "Садовая улица, 5", "Эрмитаж", "метро Невский проспект", "Московский вокзал", "Аэропорт Пулково"};
        for (int i = 0; i < rows.length; i++) {
            // false switches pages without smooth scrolling, which the comment above explains.
            pages.setCurrentItem(i + 1, false);
            String row = rows[i];
            // row is copied into a local on each pass, so the lambda reads the current page's row.
            runUntil(row, () -> find(main.getWindow().getDecorView(), row) != null);
        }
        pages.setCurrentItem(2, false);
        tap(main, "Садовая улица, 5");
        pages.setCurrentItem(7, false);
        // Page 7 is the picker's map, which must centre on the favourite tapped on page 2.
        runUntil("the favourite on the map", () -> "Садовая улица, 5".equals(shown(main, R.id.fragment_detailed_address_map_address_text_view)));
        // The reverse lookup was asked for the favourite's own longitude, within 1e-6 degrees.
        assertEquals(30.33091, server.lastRequest("getAddressByLocation").getAsJsonObject("point").get("longitude").getAsDouble(), 1e-6);
        drag(main.findViewById(R.id.fragment_detailed_address_map_overlay_container), 100);
        // A one-element array lets the lambda keep the last text it read.
        String[] point = new String[1];
        runUntil("a point on the map", () -> (point[0] = shown(main, R.id.fragment_detailed_address_map_address_text_view)) != null
                && !point[0].equals("Садовая улица, 5"));
        // what the screen shows as the user presses done (a late answer may still have changed it)
        String chosen = shown(main, R.id.fragment_detailed_address_map_address_text_view);
        menuItem(main, R.id.fragment_detailed_address_done);
        runUntil("the point on the call-taxi map", () -> chosen.equals(address(main)));
        call(main);
        // The favourite's commentary still reaches createOrder after the point was moved away from
        // the favourite on the map.
        assertEquals("Код 15", pickUp().get("commentary").getAsString());
    }

    @Test
    public void theListsCheckTheAddressChosenOnAnotherPage() {
        MainActivity main = map();
        // here is the map's current address; there is the address found by the query below.
        String here = address(main), there = "Литейный проспект, 10";
        JsonObject other = api("getAddressByQuery", ", \"query\": \"Литейный 10\"").getAsJsonArray("addresses").get(0).getAsJsonObject();
        // Creating and then cancelling an order to there through the API makes it a recent trip.
        // The call and cancel below then add here as the newest one.
        api("cancelOrder", ", \"orderId\": " + api("createOrder", ", \"order\": {\"tariffType\": \"standard\", \"addresses\": [{\"address\": "
                + other + "}]}").getAsJsonObject("order").get("id"));
        call(main);
        click(main, R.id.fragment_call_taxi_cancel_call_text_view);
        answer("Отменить заказ?", R.id.alert_dialog_ok);
        // Favourites are created in this order: here first, then there.
        for (JsonObject address : new JsonObject[] {pickUp().getAsJsonObject("address"), other}) {
            api("createFavoriteAddress", ", \"favoriteAddress\": {\"address\": " + address + "}");
        }
        click(main, R.id.fragment_call_taxi_edit_address_button);
        ViewPager pages = main.findViewById(R.id.fragment_detailed_address_viewpager);
        // the second recent trip, then the first favourite
        pages.setCurrentItem(1, false);
        tap(main, there);
        pages.setCurrentItem(2, false);
        tap(main, here);
        pages.setCurrentItem(1, false);
        // Choosing here on the favourites page must also check the same address on the
        // recent-trips page.
        runUntil("the first recent trip checked", () -> checked(main, here, R.id.recycler_view_detailed_address_selected));
        pages.setCurrentItem(2, false);
        pages.setCurrentItem(1, false);
        // A tap that lands while the list takes a new reply is followed by a normal tap. The
        // favourites page must then check there, the second favourite.
        tapWhileRefreshing(main, there);
        tap(main, there);
        pages.setCurrentItem(2, false);
        runUntil("the second favourite checked", () -> checked(main, there, R.id.recycler_view_favorite_address_selected));
    }

    /** Signs in a new user, who lands on the add-card screen, and opens the map from the drawer. */
    private MainActivity map() {
        // The phone number picks the user the test server signs in; it is fixed for this file.
        MainActivity main = signIn("Анна", "79110000001");
        click(main, R.id.viewgroup_menu_call_taxi_text_view);
        runUntil("the address under the map", () -> address(main) != null);
        return main;
    }

    private void call(MainActivity main) {
        // Orders at once from the map, with no order form.
        click(main, R.id.fragment_call_taxi_instant_call_button);
        // Both parts are needed: the search container can show before OrderTracker holds the new
        // order.
        runUntil("the search for a car", () -> main.findViewById(R.id.fragment_call_taxi_search_container).isShown()
                && OrderTracker.instance().getCurrentOrder() != null);
    }

    /** Orders from the map; the nearest car takes the order. */
    private void accept(MainActivity main) {
        call(main);
        // One server step is enough for a car to take the order.
        server.step();
        runUntil("the driver", () -> shown(main, R.id.fragment_current_order_driver_name_text_view) != null);
    }

    private JsonObject pickUp() {
        // Reads the first address, the pick-up, of the latest createOrder body the server logged.
        return server.lastRequest("createOrder").getAsJsonObject("order").getAsJsonArray("addresses").get(0).getAsJsonObject();
    }

    private static String address(Activity activity) {
        return shown(activity, R.id.fragment_call_taxi_address_text_view);
    }

    private static String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null for an absent, hidden or empty view, so conditions can wait for text to
        // appear.
        return view != null && view.isShown() && view.length() > 0 ? view.getText().toString() : null;
    }

    /** Whether the shown row with the words has its check box checked. */
    private static boolean checked(Activity activity, String words, int box) {
        // Walks up from the view showing the words until an ancestor holds the check box; if no
        // ancestor does, the result is false.
        View row = find(activity.getWindow().getDecorView(), words);
        while (row != null && row.findViewById(box) == null) {
            row = (View) row.getParent();
        }
        return row != null && ((CheckBox) row.findViewById(box)).isChecked();
    }

    /** Taps the shown row with the words as its list takes a new reply, before the list is laid out again. */
    private static void tapWhileRefreshing(Activity activity, String words) {
        View found = find(activity.getWindow().getDecorView(), words);
        // Climbs from the text to the row that is a direct child of the RecyclerView, since only
        // rows have view holders.
        while (!(found.getParent() instanceof RecyclerView)) {
            found = (View) found.getParent();
        }
        View row = found;
        RecyclerView list = (RecyclerView) row.getParent();
        // The adapter position turns NO_POSITION when the data changes and the list has not yet
        // been laid out again; the click lands in that window.
        stepUntil("the reply", () -> list.getChildViewHolder(row).getAdapterPosition() == RecyclerView.NO_POSITION);
        assertTrue(row.performClick());
        // Runs what the click posted before the caller goes on.
        shadowOf(getMainLooper()).idle();
    }

    /** A finger drags the map sideways by dx pixels, low on the screen, away from the address panel. */
    private static void drag(View map, float dx) {
        // Starts in the middle of the width at 90% of the height, below the address panel.
        float x = map.getWidth() / 2f, y = map.getHeight() * 0.9f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Six events 20 ms apart. DOWN comes at i = 0, MOVEs at i = 1 to 4 and UP at i = 5,
            // and x stops moving at i = 4. For dx = -150 the offsets are 0, -37.5, -75, -112.5,
            // -150 and -150.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x + dx * Math.min(i, 4) / 4, y, 0));
        }
    }

    /** The toolbar's menu, as the shown screens have made it. */
    private static Menu menu(MainActivity main) {
        shadowOf(getMainLooper()).idle();
        // The toolbar's menu is read after idling, so the fragments have had their turn to change
        // it.
        return main.<Toolbar>findViewById(R.id.activity_main_toolbar).getMenu();
    }

    /** Waits for the dialog with the message and presses its button. */
    private static void answer(String message, int button) {
        runUntil("the dialog: " + message, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        // The test fails if the button is absent or has no click listener; the looper is then
        // idled so the dialog's action runs.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(button).performClick());
        shadowOf(getMainLooper()).idle();
    }

    private static Intent started(Activity activity) {
        Intent[] intent = new Intent[1];
        // A one-element array lets the lambda store the intent it polled, so that intent is the
        // one returned.
        runUntil("an activity started", () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }
}
