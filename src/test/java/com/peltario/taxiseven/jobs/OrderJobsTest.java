/*
 * Robolectric tests of the order form, the saved defaults that fill it, the exact-date picker near
 * midnight, and a running order followed, paid and rated. They also cover a create request that
 * failed and is repeated. user() signs in, and map() opens the call-taxi screen from the drawer
 * and waits for an address containing "Невский". form() then opens the detailed order form.
 * withCard() first ties a card on the add-card screen the app shows after sign-in. Requests are
 * checked with pick(), which keeps only the named keys in the given order, so whole JSON strings
 * can be compared. steps() advances the scripted order only once OrderTracker holds it.
 */
package com.peltario.taxiseven.jobs;

import static android.os.Looper.getMainLooper;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.peltario.taxiseven.AppTestCase;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.ui.activity.MainActivity;
import com.peltario.taxiseven.ui.managers.OrderTracker;

import org.junit.Test;

import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Jobs 5, 7, 10, 11, 12 and 25: the order form and its defaults; following, paying and rating the order. */
public class OrderJobsTest extends AppTestCase {

    @Test
    public void ordersFromAToBWithAStopTariffOptionsLaterTimePaymentPricingAndComment() {
        // Starts with a user who has no card, on the order form.
        MainActivity main = form(user());
        addStop(main, "Литейный", "10");
        addStop(main, "Садовая", "20");
        click(main, R.id.fragment_detailed_order_tariff_container);
        tap(main, "Бизнес");
        click(main, R.id.fragment_detailed_order_options_container);
        tap(main, "Детское кресло");
        menuItem(main, R.id.fragment_tariff_options_done);
        click(main, R.id.fragment_detailed_order_time_container);
        tap(main, "Через 30 минут");
        menuItem(main, R.id.fragment_order_date_time_done);
        click(main, R.id.fragment_detailed_order_pricing_type_container);
        tap(main, "По таксометру");
        click(main, R.id.fragment_detailed_order_payment_container);
        // The bonus-points switch is pressed before cash is chosen; the request below then has
        // useBonusPoints true.
        main.findViewById(R.id.fragment_payment_type_points).performClick();
        tap(main, "Наличные");
        type(main, R.id.fragment_detailed_order_comment, "Подъезд со двора");
        // With taximeter pricing the price is expected as a range, "N - M ₽".
        runUntil("the price", () -> text(main, R.id.fragment_detailed_order_price).matches("\\d+ - \\d+ ₽"));
        shows(main, "Невский проспект, 28", "Литейный проспект, 10", "Садовая улица, 20", "Бизнес", "Детское кресло",
                "Через 30 минут", "Наличные", "По таксометру", "Подъезд со двора");
        click(main, R.id.fragment_detailed_order_create_button);
        // A later time makes the order postponed, and the current-order screen titles it so.
        title(main, R.string.fragment_current_order_postponed_title);
        assertTrue(text(main, R.id.fragment_current_order_info_text_view).startsWith("Бизнес\n"));
        JsonObject order = server.lastRequest("createOrder").getAsJsonObject("order");
        // Three addresses: the pick-up plus the two stops.
        assertEquals(3, order.getAsJsonArray("addresses").size());
        // The child seat is sent as option id 1.
        assertEquals("{\"tariffType\":\"business\",\"optionIds\":[1],\"pricingType\":\"taximeter\",\"paymentType\":\"cash\","
                + "\"useBonusPoints\":true,\"commentary\":\"Подъезд со двора\"}",
                pick(order, "tariffType", "optionIds", "pricingType", "paymentType", "useBonusPoints", "commentary"));
    }

    @Test
    public void theOrderFormStartsFromTheDefaultSettings() {
        MainActivity main = user();
        click(main, R.id.viewgroup_menu_settings_text_view);
        click(main, R.id.fragment_settings_tariff_container);
        // the user leaves and comes back; a row tapped as the list reloads, before it is laid out, does nothing
        RecyclerView tariffs = main.findViewById(R.id.fragment_tariffs_recycler_view);
        runUntil("the tariffs", () -> tariffs.getChildCount() > 0);
        // The call count is read before pause and resume, so the wait below sees a fresh load.
        int loads = server.calls("getAllTariffs");
        getInstrumentation().callActivityOnPause(main);
        getInstrumentation().callActivityOnResume(main);
        View loading = main.findViewById(R.id.fragment_tariffs_loading_progressbar);
        // The wait ends only when the new load has been counted and its progress bar is gone.
        stepUntil("the tariffs again", () -> server.calls("getAllTariffs") > loads && loading.getVisibility() == View.GONE);
        // Per the comment above, this early tap does nothing; the tariff is then chosen by the tap
        // on "Минивэн".
        tariffs.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        tap(main, "Минивэн");
        click(main, R.id.fragment_settings_additionally_container);
        tap(main, "Багаж");
        menuItem(main, R.id.fragment_tariff_options_done);
        click(main, R.id.fragment_settings_pricing_type_container);
        tap(main, "По таксометру");
        click(main, R.id.fragment_settings_payment_container);
        main.findViewById(R.id.fragment_payment_type_points).performClick();
        tap(main, "Наличные");
        type(main, R.id.fragment_settings_comment, "Позвоните за 5 минут");
        // The form is opened only after the settings are saved, so it starts from them.
        form(main);
        runUntil("the price", () -> text(main, R.id.fragment_detailed_order_price).endsWith("₽"));
        shows(main, "Минивэн", "Багаж", "По таксометру", "Наличные", "Позвоните за 5 минут");
        // The price request carries the defaults: minivan, luggage as option id 3, and bonus
        // points.
        assertEquals("{\"tariffType\":\"minivan\",\"optionIds\":[3],\"useBonusPoints\":true}",
                pick(server.lastRequest("getOrderPrice").getAsJsonObject("order"), "tariffType", "optionIds", "useBonusPoints"));
    }

    @Test
    public void justBeforeMidnightTheExactDateStartsTomorrow() {
        MainActivity main = form(user());
        TimeZone zone = TimeZone.getDefault();
        try {
            // the device's clock shows 23:55
            long day = TimeUnit.DAYS.toMillis(1);
            // offset = (23:55 − now) mod one day, so the local clock, which is now plus offset,
            // reads 23:55.
            long offset = Math.floorMod(TimeUnit.MINUTES.toMillis(23 * 60 + 55) - System.currentTimeMillis(), day);
            // Offsets over half a day are made negative to stay within ±12 h. With now at 10:00
            // UTC, offset is 13:55, which becomes −10:05, and local time is 23:55 of the day
            // before.
            TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "23:55"));
            click(main, R.id.fragment_detailed_order_time_container);
            // Page 1 of the date-time pager is the exact-date page.
            main.<ViewPager>findViewById(R.id.fragment_order_date_time_view_pager).setCurrentItem(1, false);
            click(main, R.id.fragment_order_date_time_exact_date_container);
            // today, whose orders can no longer be ten minutes ahead, cannot be picked
            assertTrue(((DatePickerDialog) dialog()).getDatePicker().getMinDate() > System.currentTimeMillis());
        } finally {
            // Restores the default zone whether or not the test passed, so later tests keep the
            // real clock.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void followsTheOrderFromTheDriverOnHisWayToTheTrip() {
        MainActivity main = form(user());
        addStop(main, "Литейный", "10");
        click(main, R.id.fragment_detailed_order_pricing_type_container);
        tap(main, "По таксометру");
        click(main, R.id.fragment_detailed_order_create_button);
        steps(main, 1);
        title(main, R.string.fragment_current_order_driver_on_the_way_title);
        // One step after creation, the driver is on the way: arrival minutes, name, car and the
        // stop.
        shows(main, "Водитель приедет через", "2", "минуты", "Иван", "Kia Rio, белый, А123ВС 178", "Литейный проспект, 10");
        // an update whose driver's position is not known yet
        JsonObject update = new Gson().toJsonTree(OrderTracker.instance().getCurrentOrder()).getAsJsonObject();
        update.getAsJsonObject("driverInfo").remove("position");
        OrderTracker.instance().setCurrentOrderExplicitly(new Gson().fromJson(update, OrderOutput.class));
        // The screen must still show the driver after that update.
        shows(main, "Иван");
        click(main, R.id.fragment_current_order_tariff_container);
        // The taximeter dialog stays open through the next steps, which check it below.
        Dialog taximeter = dialog();
        assertTrue(texts(taximeter.getWindow().getDecorView()).containsAll(Arrays.asList("99 ₽", "0 мин", "0 км")));
        steps(main, 2);
        title(main, R.string.fragment_current_order_driver_is_awaiting_title);
        steps(main, 2);
        title(main, R.string.fragment_current_order_traveling_title);
        steps(main, 1);
        // One step into the trip the taximeter reads 109 ₽.
        runUntil("the taximeter running", () -> text(main, R.id.fragment_current_order_tariff_caption_text_view).equals("109 ₽"));
        shows(main, "Литейный проспект, 10", "~ 1.9 км", "Иван");
        assertTrue(text(main, R.id.fragment_current_order_travel_arrival_time_text_view).matches("Прибытие через 5 мин \\(~\\d\\d:\\d\\d\\)"));
        // the taximeter, still open, runs too
        assertTrue(texts(taximeter.getWindow().getDecorView()).containsAll(Arrays.asList("99 ₽", "1 мин", "5 ₽", "109 ₽")));
        taximeter.findViewById(R.id.dialog_taximeter_info_close_btn).performClick();
        click(main, R.id.fragment_current_order_payment_container);
        title(main, R.string.fragment_order_info_title);
        shows(main, "Невский проспект, 28", "Литейный проспект, 10", "Стандарт", "Наличные", "Без комментария", "109 ₽",
                "Примерная цена (по таксометру)");
    }

    @Test
    public void changesThePaymentOfTheRunningOrderFromItsDetails() {
        MainActivity main = withCard();
        click(main, R.id.fragment_call_taxi_instant_call_button);
        steps(main, 1);
        title(main, R.string.fragment_current_order_driver_on_the_way_title);
        click(main, R.id.fragment_current_order_payment_container);
        click(main, R.id.fragment_order_info_payment_container);
        tap(main, "VISA *1111");
        title(main, R.string.fragment_order_info_title);
        runUntil("the card", () -> text(main, R.id.fragment_order_info_payment_text_view).equals("VISA *1111"));
        // The change is sent as cashless with card token 1, and bonus points off.
        assertEquals("{\"paymentType\":\"cashless\",\"paymasterTokenId\":1,\"useBonusPoints\":false}",
                server.lastRequest("setOrderPaymentType").getAsJsonObject("paymentInfo").toString());
    }

    @Test
    public void seesTheAmountDueOfACardOrder() {
        MainActivity main = form(withCard());
        click(main, R.id.fragment_detailed_order_payment_container);
        tap(main, "VISA *1111");
        runUntil("the price", () -> text(main, R.id.fragment_detailed_order_price).matches("\\d+ ₽"));
        String price = text(main, R.id.fragment_detailed_order_price);
        click(main, R.id.fragment_detailed_order_create_button);
        // found, on the way, waiting, the trip to the town centre
        steps(main, 8);
        title(main, R.string.fragment_awaiting_payment_title_text);
        // The price shown on the form before creating the order is the amount due after the trip.
        assertEquals(price, text(main, R.id.fragment_awaiting_payment_price_text_view));
        shows(main, "Оплата картой");
    }

    @Test
    public void ratesTheCompletedTrip() {
        MainActivity main = map(user());
        click(main, R.id.fragment_call_taxi_instant_call_button);
        steps(main, 8);
        // Eight steps take an instant order to completion; this test does not tie a card.
        title(main, R.string.fragment_order_completed_title);
        shows(main, "Иван Петрович Смирнов");
        int id = OrderTracker.instance().getCurrentOrder().getId();
        ViewGroup stars = main.findViewById(R.id.rating_bar_star_container);
        View fourth = stars.getChildAt(3);
        // The centre of the fourth star in the rating bar's coordinates: the container's left,
        // plus the star's left, plus half its width.
        float x = stars.getLeft() + fourth.getLeft() + fourth.getWidth() / 2f;
        View bar = main.findViewById(R.id.fragment_order_completed_rating_bar);
        // DOWN and UP at the same point, 5 px from the top, count as a tap on that star.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        type(main, R.id.fragment_order_completed_comment_edit_text, "Спасибо");
        click(main, R.id.fragment_order_completed_send_order_text_view);
        title(main, R.string.fragment_call_taxi_title);
        // Four stars are sent as userScore 4, with the comment as userFeedback.
        assertEquals("{\"orderId\":" + id + ",\"userScore\":4,\"userFeedback\":\"Спасибо\"}",
                pick(server.lastRequest("setOrderFeedback"), "orderId", "userScore", "userFeedback"));
    }

    @Test
    public void anOrderTheServerDidNotAnswerIsRepeated() throws Exception {
        MainActivity main = form(user());
        runUntil("the price", () -> text(main, R.id.fragment_detailed_order_price).matches("\\d+ ₽"));
        // Stopped before the create button, so the first request gets no answer.
        server.stop();
        click(main, R.id.fragment_detailed_order_create_button);
        Dialog failed = dialog();
        assertTrue(texts(failed.getWindow().getDecorView()).contains("Не удалось создать заказ"));
        // Restarted on the port of the app's server URL, so the repeat reaches it.
        server.start(Uri.parse(context.getString(R.string.server_url)).getPort());
        // "repeat"
        failed.findViewById(R.id.alert_dialog_cancel).performClick();
        title(main, R.string.fragment_call_taxi_search_title);
        // Exactly one createOrder call is recorded, the repeated one.
        assertEquals(1, server.calls("createOrder"));
    }

    /** The call-taxi screen from the drawer, its map having found the pick-up. */
    private static MainActivity map(MainActivity main) {
        click(main, R.id.viewgroup_menu_call_taxi_text_view);
        // Waits on text() containing "Невский"; text() gives "" for a missing view, so the wait
        // never meets null.
        runUntil("the map", () -> text(main, R.id.fragment_call_taxi_address_text_view).contains("Невский"));
        return main;
    }

    /** The order form, from the detailed-order area of the call-taxi screen. */
    private static MainActivity form(MainActivity main) {
        // Opens the map first, so the form starts with a known pick-up.
        click(map(main), R.id.fragment_call_taxi_detailed_order_container);
        return main;
    }

    private MainActivity user() {
        // Signing in opens the add-card screen, which withCard() fills; the other tests go past it
        // through the drawer.
        return signIn("Анна", "79210000001");
    }

    /** Signs in and ties a card on the add-card screen the app opens; the app then opens the call-taxi screen. */
    private MainActivity withCard() {
        MainActivity main = user();
        type(main, R.id.fragment_add_card_number, "4111111111111111");
        type(main, R.id.fragment_add_card_card_owner, "ANNA PETROVA");
        type(main, R.id.fragment_add_card_expiration_date, "12/30");
        type(main, R.id.fragment_add_card_cvv, "123");
        click(main, R.id.fragment_add_card_tie);
        // After the card is tied, the app is expected to land on the call-taxi screen.
        title(main, R.string.fragment_call_taxi_title);
        return map(main);
    }

    /** Once the order is made, moves it on by the steps of the server. */
    private void steps(MainActivity main, int steps) {
        // Without this wait, steps sent before the order exists could be lost or shift its stages.
        runUntil("the order", () -> OrderTracker.instance().getCurrentOrder() != null);
        for (int i = 0; i < steps; i++) {
            server.step();
        }
    }

    /** Adds an address on the order form by typing its street and house on the picker's first page. */
    private static void addStop(Activity activity, String street, String house) {
        // Opens the address picker by tapping the form's empty destination row.
        tap(activity, "Куда поедем?");
        type(activity, R.id.fragment_detailed_address_street, street);
        type(activity, R.id.fragment_detailed_address_house, house);
        // Picks the suggestion whose text contains the street.
        tap(activity, street);
        menuItem(activity, R.id.fragment_detailed_address_done);
    }

    private static String pick(JsonObject object, String... keys) {
        JsonObject picked = new JsonObject();
        for (String key : keys) {
            // Keys are copied in the order given, so the compared string does not depend on the
            // request's own key order.
            picked.add(key, object.get(key));
        }
        return picked.toString();
    }

    private static void title(Activity activity, int title) {
        // The runUntil label is the expected title, so a timeout shows which title was awaited.
        runUntil(activity.getString(title), () -> activity.getString(title).equals(activity.getTitle().toString()));
    }

    private static void shows(Activity activity, String... words) {
        // The failure message lists every text on the screen.
        assertTrue(texts(activity).toString(), texts(activity).containsAll(Arrays.asList(words)));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view gives "", so callers can call matches or equals without a null check.
        return view == null ? "" : view.getText().toString();
    }
}
