/*
 * Runs the OrderTracker singleton against a TaxiServer started on the port from the app's
 * server_url. The test registers a user with the SMS code the server recorded, looks up an
 * address, creates an order, and checks each report the tracker gives its listener. perform runs
 * each API method synchronously on the app's Core and returns the response that mListener stored.
 * Both mResponse and mListener are shared between those calls. After the order is found, the test
 * cancels it and checks that the tracker reports the cancelled status. It then checks that a
 * forced update made while a poll is out adds only one extra answer per ten-second period.
 * tearDown stops tracking and the server so the singleton does not keep polling.
 */
package com.peltario.taxiseven.ui.managers;

import static android.os.Looper.getMainLooper;
import static com.peltario.taxiseven.AppTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.dalvelia.core.Core;
import com.dalvelia.core.Method;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.enumerations.TariffType;
import com.peltario.taxiseven.core.methods.CancelNewOrderMethod;
import com.peltario.taxiseven.core.methods.ConfirmRegistrationMethod;
import com.peltario.taxiseven.core.methods.CreateOrderMethod;
import com.peltario.taxiseven.core.methods.GetAddressByQueryMethod;
import com.peltario.taxiseven.core.methods.RegisterMethod;
import com.peltario.taxiseven.core.schemas.OrderAddress;
import com.peltario.taxiseven.core.schemas.OrderCreate;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.requests.CancelNewOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.ConfirmRegistrationMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.CreateOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByQueryMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.RegisterMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.ConfirmRegistrationMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.CreateOrderMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByQueryMethodResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.TaxiServer;

/**
 * The order tracker against the taxi server stand-in: it finds the current order, then follows
 * that order, and tells its listeners each time.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTrackerTest {

    private static final String PHONE = "79110000002";

    private final TaxiServer mServer = new TaxiServer();
    private Core mCore;
    private ServerResponseSchema<?> mResponse;
    /**
     * Keeps only the response and ignores the error argument, so perform returns whatever the last
     * call stored.
     */
    @SuppressWarnings("rawtypes")
    private final Method.ResultListener mListener = (method, response, error) -> mResponse = (ServerResponseSchema<?>) response;

    @SuppressWarnings("unchecked")
    private <R extends ServerResponseSchema<?>> R perform(Method.Base<?, R, ?> method) {
        method.performSync(mCore);
        return (R) mResponse;
    }

    @After
    public void tearDown() {
        // OrderTracker is a singleton, so tracking is stopped here to keep it from running on
        // after this test.
        OrderTracker.instance().stopTracking();
        mServer.stop();
    }

    @Test
    public void findsTheCurrentOrderThenFollowsIt() throws Exception {
        // on the port of the app's server_url, which the app's one Core uses
        mServer.start(Uri.parse(T7ClientApplication.getInstance().getString(R.string.server_url)).getPort());
        mCore = T7ClientApplication.getInstance().getCore();

        RegisterMethodRequest register = new RegisterMethodRequest();
        register.setName("Анна");
        register.setPhone(PHONE);
        perform(new RegisterMethod(register, mListener));
        ConfirmRegistrationMethodRequest confirm = new ConfirmRegistrationMethodRequest();
        confirm.setPhone(PHONE);
        // The confirmation code is read from the server's record for this phone instead of from an
        // SMS.
        confirm.setSmsCode(mServer.lastSmsCode(PHONE));
        String session = this.<ConfirmRegistrationMethodResponse>perform(new ConfirmRegistrationMethod(confirm, mListener)).result.getSession();

        GetAddressByQueryMethodRequest query = new GetAddressByQueryMethodRequest();
        query.setSession(session);
        query.setQuery("Невский проспект 30");
        OrderAddress from = new OrderAddress();
        // The first address the server finds becomes the pickup point, and it is the order's only
        // address.
        from.setAddress(this.<GetAddressByQueryMethodResponse>perform(new GetAddressByQueryMethod(query, mListener)).result.getAddresses()[0]);
        OrderCreate order = new OrderCreate();
        order.setTariffType(TariffType.STANDARD);
        order.setPricingType(PricingType.TAXIMETER);
        order.setPaymentType(PaymentType.CASH);
        order.setAddresses(new OrderAddress[] {from});
        CreateOrderMethodRequest create = new CreateOrderMethodRequest();
        create.setSession(session);
        create.setOrder(order);
        OrderOutput created = this.<CreateOrderMethodResponse>perform(new CreateOrderMethod(create, mListener)).result.getOrder();

        final List<OrderOutput> told = new ArrayList<>();
        OrderTracker.OrderTrackerListener listener = told::add;
        OrderTracker.instance().addOrderTrackerListener(listener);
        // The session is set before startTracking so the first poll is made as this user.
        OrderTracker.instance().setUserSession(session);
        OrderTracker.instance().startTracking();
        // The first report is the order just created.
        idleUntil("the tracker to tell", () -> told.size() == 1);
        assertEquals(created.getId(), told.get(0).getId());

        // Cancelled, it is no one's current order any more: only asking for it by its id tells of it.
        CancelNewOrderMethodRequest cancel = new CancelNewOrderMethodRequest();
        cancel.setSession(session);
        cancel.setOrderId(created.getId());
        perform(new CancelNewOrderMethod(cancel, mListener));
        // Advances the main looper's clock ten seconds so the next poll falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil("the tracker to tell", () -> told.size() == 2);
        assertEquals(OrderStatus.CANCELED_BY_CLIENT, told.get(1).getStatus());

        // Forced while a poll is out, it still polls once a period, not twice.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Forces an update while a poll is out. answers then waits for the reports to settle and
        // returns the total.
        OrderTracker.instance().forceUpdate();
        int forced = answers(told, 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds must bring exactly one more answer, not a second one from the forced
        // update.
        assertEquals(forced + 1, answers(told, forced));
        OrderTracker.instance().removeOrderTrackerListener(listener);
    }

    /** Runs the main looper until the tracker has told more than before and nothing more comes. */
    private static int answers(List<OrderOutput> told, int before) throws InterruptedException {
        idleUntil("the tracker to tell", () -> told.size() > before);
        // The sleep leaves time for replies on other threads to arrive, and the idle delivers them
        // before the count is read.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        return told.size();
    }
}
