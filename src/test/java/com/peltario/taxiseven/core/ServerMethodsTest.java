package com.peltario.taxiseven.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvelia.core.Core;
import com.dalvelia.core.Method;
import com.dalvelia.core.ServerResponseSchema;
import com.dalvelia.core.ServerResponseSchema.Status.ResponseStatus;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.enumerations.TariffType;
import com.peltario.taxiseven.core.methods.ConfirmRegistrationMethod;
import com.peltario.taxiseven.core.methods.CreateOrderMethod;
import com.peltario.taxiseven.core.methods.GetAddressByQueryMethod;
import com.peltario.taxiseven.core.methods.GetOrderInfoMethod;
import com.peltario.taxiseven.core.methods.GetProfileMethod;
import com.peltario.taxiseven.core.methods.LogoutMethod;
import com.peltario.taxiseven.core.methods.RegisterMethod;
import com.peltario.taxiseven.core.schemas.OrderAddress;
import com.peltario.taxiseven.core.schemas.OrderCreate;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.ProfileOutput;
import com.peltario.taxiseven.core.schemas.requests.ConfirmRegistrationMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.CreateOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByQueryMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetOrderInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetProfileMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.LogoutMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.RegisterMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.ConfirmRegistrationMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByQueryMethodResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.TaxiServer;

/**
 * The app's API methods, performed through Core against the taxi server stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMethodsTest {

    private static final String PHONE = "79110000001";

    private TaxiServer mServer;
    private Core mCore;
    private ServerResponseSchema<?> mResponse;
    @SuppressWarnings("rawtypes")
    private final Method.ResultListener mListener = (method, response, error) -> {
        assertNull(error);
        mResponse = (ServerResponseSchema<?>) response;
    };

    @Before
    public void setUp() throws Exception {
        mServer = new TaxiServer();
        mServer.start(0);
        mCore = new Core(mServer.getUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @SuppressWarnings("unchecked")
    private <R extends ServerResponseSchema<?>> R perform(Method.Base<?, R, ?> method) {
        mResponse = null;
        method.performSync(mCore);
        return (R) mResponse;
    }

    private void register() {
        RegisterMethodRequest request = new RegisterMethodRequest();
        request.setName("Анна");
        request.setPhone(PHONE);
        assertTrue(perform(new RegisterMethod(request, mListener)).status.isOk());
    }

    private ConfirmRegistrationMethodResponse confirm(String code) {
        ConfirmRegistrationMethodRequest request = new ConfirmRegistrationMethodRequest();
        request.setPhone(PHONE);
        request.setSmsCode(code);
        return perform(new ConfirmRegistrationMethod(request, mListener));
    }

    private String signIn() {
        register();
        return confirm(mServer.lastSmsCode(PHONE)).result.getSession();
    }

    private GetAddressByQueryMethodResponse query(String session, String query) {
        GetAddressByQueryMethodRequest request = new GetAddressByQueryMethodRequest();
        request.setSession(session);
        request.setQuery(query);
        return perform(new GetAddressByQueryMethod(request, mListener));
    }

    private OrderAddress at(String session, String query) {
        OrderAddress address = new OrderAddress();
        address.setAddress(query(session, query).result.getAddresses()[0]);
        return address;
    }

    private ProfileOutput profile(String session) {
        GetProfileMethodRequest request = new GetProfileMethodRequest();
        request.setSession(session);
        return perform(new GetProfileMethod(request, mListener)).result.getProfile();
    }

    @Test
    public void signsInWithTheSmsCodeOnly() {
        register();
        String code = mServer.lastSmsCode(PHONE);
        ConfirmRegistrationMethodResponse wrong = confirm(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertFalse(wrong.status.isOk());
        assertFalse(wrong.status.getErrorMessage().isEmpty());
        assertNull(wrong.result.getSession());

        String session = confirm(code).result.getSession();
        assertNotNull(session);
        ProfileOutput profile = profile(session);
        assertEquals("Анна", profile.getName());
        assertEquals(PHONE, profile.getPhone());
    }

    @Test
    public void anOrderMovesOnToCompletion() throws Exception {
        String session = signIn();
        OrderCreate order = new OrderCreate();
        order.setTariffType(TariffType.STANDARD);
        order.setPricingType(PricingType.TAXIMETER);
        order.setPaymentType(PaymentType.CASH);
        order.setDeparture("");
        order.setAddresses(new OrderAddress[] {at(session, "Невский проспект 30"), at(session, "Литейный 10")});
        CreateOrderMethodRequest create = new CreateOrderMethodRequest();
        create.setSession(session);
        create.setOrder(order);
        mServer.setStepMillis(250);
        OrderOutput created = perform(new CreateOrderMethod(create, mListener)).result.getOrder();
        assertEquals(OrderStatus.SEARCHING_FOR_DRIVER, created.getStatus());

        GetOrderInfoMethodRequest info = new GetOrderInfoMethodRequest();
        info.setSession(session);
        info.setOrderId(created.getId());
        List<OrderStatus> seen = new ArrayList<>();
        OrderOutput now = created;
        for (long end = System.currentTimeMillis() + 10000;
             now.getStatus() != OrderStatus.COMPLETED && System.currentTimeMillis() < end; Thread.sleep(10)) {
            now = perform(new GetOrderInfoMethod(info, mListener)).result.getOrder();
            if (!seen.contains(now.getStatus())) {
                seen.add(now.getStatus());
                if (now.getStatus() == OrderStatus.DRIVER_IS_ON_WAY) {
                    assertNotNull(now.getDriverInfo().getCarNumber());
                    assertTrue(now.getTimeToNextPointMinutes() > 0);
                }
            }
        }
        assertEquals(List.of(OrderStatus.SEARCHING_FOR_DRIVER, OrderStatus.DRIVER_IS_ON_WAY,
                OrderStatus.DRIVER_IS_AWAITING, OrderStatus.TRAVELLING, OrderStatus.COMPLETED), seen);
        assertTrue(now.getPrice().intValue() > created.getPrice().intValue());
        assertTrue(now.getTaximeterInfo().getTravelledTimeMinutes() > 0);
    }

    @Test
    public void anUnknownAddressIsGeoNotFound() {
        GetAddressByQueryMethodResponse response = query(signIn(), "Несуществующая улица 5");
        assertEquals(ResponseStatus.RESPONSE_STATUS_GEO_NOT_FOUND, response.status.getResponseStatus());
        assertEquals(0, response.result.getAddresses().length);
    }

    @Test
    public void aSessionEndedByLogoutIsInvalid() {
        String session = signIn();
        LogoutMethodRequest logout = new LogoutMethodRequest();
        logout.setSession(session);
        assertTrue(perform(new LogoutMethod(logout, mListener)).status.isOk());

        GetProfileMethodRequest request = new GetProfileMethodRequest();
        request.setSession(session);
        assertEquals(ResponseStatus.RESPONSE_STATUS_INVALID_SESSION,
                perform(new GetProfileMethod(request, mListener)).status.getResponseStatus());
    }
}
