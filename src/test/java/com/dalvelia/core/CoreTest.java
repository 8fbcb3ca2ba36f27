/*
 * Drives Core with real and test-only Method classes against an Answerer started for each test,
 * checking the request that reaches the server (path, query, headers, JSON body, date format) and
 * what the listener is handed back. Each test performs a method, waits with idleUntil until its
 * listener or a flag shows the answer came, then asserts; perform returns before the answer, which
 * the cancel test relies on.
 */
package com.dalvelia.core;

import static com.peltario.taxiseven.AppTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvelia.core.annotations.CollectionParameter;
import com.dalvelia.core.annotations.RequestParameter;
import com.dalvelia.core.exceptions.CoreException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.enumerations.TariffType;
import com.peltario.taxiseven.core.methods.CreateOrderMethod;
import com.peltario.taxiseven.core.methods.GetAddressByQueryMethod;
import com.peltario.taxiseven.core.methods.GetVersionMethod;
import com.peltario.taxiseven.core.schemas.OrderAddress;
import com.peltario.taxiseven.core.schemas.OrderCreate;
import com.peltario.taxiseven.core.schemas.requests.CreateOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByQueryMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetVersionMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreateOrderMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByQueryMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetVersionMethodResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Core and the real Method classes against a loopback answerer.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /** Records what a method's listener got. */
    static class Got<M extends Method<?, RP>, RP extends ServerResponseSchema> implements Method.ResultListener<M, RP> {
        RP response;
        CoreException error;
        /**
         * Counts calls so a test can tell one answer from none or from a repeat; response and
         * error keep only the last call.
         */
        int calls;

        @Override
        public void onResult(M method, RP response, CoreException error) {
            this.response = response;
            this.error = error;
            calls++;
        }
    }

    /** A request with URI and HEADER parameters; only "text" belongs in the body. */
    public static class ParamsRequest extends RequestSchema {
        /**
         * The expected query lists these URI fields in the order they are declared here.
         */
        @RequestParameter(RequestParameter.Type.URI)
        @SerializedName("city")
        String city = "spb";

        @RequestParameter(RequestParameter.Type.URI)
        @SerializedName("ids")
        Integer[] ids = {1, 2};

        @RequestParameter(RequestParameter.Type.URI)
        @CollectionParameter(URIStyle = CollectionParameter.URIStyle.PHP)
        @SerializedName("tags")
        List<String> tags = Arrays.asList("a", "b");

        @RequestParameter(RequestParameter.Type.HEADER)
        @SerializedName("X-Session")
        String session = "s1";

        @SerializedName("text")
        String text = "body";
    }

    static class ParamsMethod extends Method.Base<ParamsRequest, GetVersionMethodResponse, ParamsMethod> {
        ParamsMethod(ResultListener<ParamsMethod, GetVersionMethodResponse> listener) {
            // Borrows the version response type so OK_VERSION parses as its answer; "params"
            // becomes the path after the Core base.
            super("params", GetVersionMethodResponse.class, new ParamsRequest(), listener);
        }
    }

    /** A request and an answer that carry a date. */
    public static class DateRequest extends RequestSchema {
        /**
         * A fixed instant with milliseconds, so the sent string shows whether the fraction is
         * dropped.
         */
        @SerializedName("departure")
        Date departure = new Date(1765610430123L);
    }

    public static class DateResponse extends ServerResponseSchema<DateResponse.Result> {
        public static class Result extends Schema {
            @SerializedName("departure")
            Date departure;
        }
    }

    static class DateMethod extends Method.Base<DateRequest, DateResponse, DateMethod> {
        DateMethod(ResultListener<DateMethod, DateResponse> listener) {
            super("date", DateResponse.class, new DateRequest(), listener);
        }
    }

    /**
     * A minimal ok answer with an empty message.
     */
    private static final String OK_VERSION = "{\"status\":{\"code\":\"ok\",\"message\":\"\"},\"result\":{\"version\":\"1.0\"}}";

    private Answerer mAnswerer;
    private Core mCore;
    /** Core holds the generic listener weakly. */
    private Core.GenericResponseListener mGeneric;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so recorded requests never carry over.
        mAnswerer = new Answerer();
        // Core gets the answerer's base URL plus /api; each method's name is appended to it, as
        // the asserted paths show.
        mCore = new Core(mAnswerer.url("/api"));
    }

    @After
    public void tearDown() {
        mAnswerer.close();
    }

    @Test
    public void requestBodyAndResponseStatusAndResult() throws Exception {
        // The answer nests order, status and driver position, so both the parse of enums written
        // in snake case and of nested schemas are checked.
        mAnswerer.answer("{\"status\":{\"code\":\"ok\",\"message\":\"\"},\"result\":{\"order\":{\"id\":7,"
                + "\"status\":\"searching_for_driver\",\"driverInfo\":{\"position\":{\"latitude\":59.9,\"longitude\":30.3}}}}}");
        OrderCreate order = new OrderCreate();
        order.setTariffType(TariffType.STANDARD);
        OrderAddress stop = new OrderAddress();
        stop.setCommentary("porch 2");
        order.setAddresses(new OrderAddress[]{stop});
        CreateOrderMethodRequest request = new CreateOrderMethodRequest();
        request.setSession("s1");
        request.setOrder(order);
        final Got<CreateOrderMethod, CreateOrderMethodResponse> got = new Got<>();
        new CreateOrderMethod(request, got).perform(mCore);
        // perform returns before the answer, so every check waits until the listener has run once.
        idleUntil("the answer", () -> got.calls == 1);

        assertEquals("/api/createOrder", mAnswerer.path);
        JsonObject body = JsonParser.parseString(mAnswerer.requestBody).getAsJsonObject();
        assertEquals("s1", body.get("session").getAsString());
        JsonObject sent = body.getAsJsonObject("order");
        // The enum is written as its lower-case name.
        assertEquals("standard", sent.get("tariffType").getAsString());
        // A null Schema field (the stop's address) is left out like a null scalar.
        JsonObject sentStop = sent.getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals("porch 2", sentStop.get("commentary").getAsString());
        // The commentary is sent only on the stop, not on the order.
        assertFalse(sentStop.has("address") || sent.has("commentary"));

        assertNull(got.error);
        assertTrue(got.response.status.isOk());
        // The id, the snake-case status and the nested driver position all come through the typed
        // getters.
        assertEquals(Integer.valueOf(7), got.response.result.getOrder().getId());
        assertEquals(OrderStatus.SEARCHING_FOR_DRIVER, got.response.result.getOrder().getStatus());
        assertEquals(59.9, got.response.result.getOrder().getDriverInfo().getPosition().getLatitude(), 0);

        // The same Core is reused with a new answer: a status other than ok still arrives as a
        // parsed response, with its code mapped to a ResponseStatus and its message kept.
        mAnswerer.answer("{\"status\":{\"code\":\"geo_not_found\",\"message\":\"Nothing found\"},\"result\":{\"addresses\":[]}}");
        final Got<GetAddressByQueryMethod, GetAddressByQueryMethodResponse> notFound = new Got<>();
        new GetAddressByQueryMethod(new GetAddressByQueryMethodRequest(), notFound).perform(mCore);
        idleUntil("the answer", () -> notFound.calls == 1);
        ServerResponseSchema.Status status = notFound.response.status;
        assertFalse(status.isOk());
        assertEquals(ServerResponseSchema.Status.ResponseStatus.RESPONSE_STATUS_GEO_NOT_FOUND, status.getResponseStatus());
        assertEquals("Nothing found", status.getErrorMessage());
        assertEquals(0, notFound.response.result.getAddresses().length);
    }

    @Test
    public void uriAndHeaderParameters() throws Exception {
        mAnswerer.answer(OK_VERSION);
        final Got<ParamsMethod, GetVersionMethodResponse> got = new Got<>();
        new ParamsMethod(got).perform(mCore);
        idleUntil("the answer", () -> got.calls == 1);

        assertNull(got.error);
        assertEquals("/api/params", mAnswerer.path);
        // ids in the default CSL style, tags in PHP style
        assertEquals("city=spb&ids=1,2&tags[]=a&tags[]=b", mAnswerer.query);
        assertEquals("s1", mAnswerer.headers.getFirst("X-Session"));
        // The URI and header fields stay out of the body; only text is serialized.
        assertEquals("{\"text\":\"body\"}", mAnswerer.requestBody);
    }

    @Test
    public void refusedConnectionAndEmptyBody() throws Exception {
        int closedPort;
        // Binding port zero and closing the socket at once gives a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final Got<GetVersionMethod, GetVersionMethodResponse> refused = new Got<>();
        new GetVersionMethod(new GetVersionMethodRequest(), refused)
                .perform(new Core("http://127.0.0.1:" + closedPort + "/api"));
        idleUntil("the answer", () -> refused.calls == 1);
        assertNull(refused.response);
        assertEquals(CoreException.Type.NETWORK_ERROR, refused.error.getType());

        // No answer was set here, so the answerer replies 200 with no body; this is reported as a
        // COMMON_ERROR, unlike the NETWORK_ERROR of a refused connection.
        final Got<GetVersionMethod, GetVersionMethodResponse> empty = new Got<>();
        new GetVersionMethod(new GetVersionMethodRequest(), empty).perform(mCore);
        idleUntil("the answer", () -> empty.calls == 1);
        assertNull(empty.response);
        assertEquals(CoreException.Type.COMMON_ERROR, empty.error.getType());
    }

    @Test
    public void genericListenerCanTakeResponseAway() throws Exception {
        mAnswerer.answer("{\"status\":{\"code\":\"invalid_session\",\"message\":\"\"},\"result\":{}}");
        final ServerResponseSchema[] seen = new ServerResponseSchema[1];
        // The listener is kept in a field, not a local, so it stays reachable for the whole test.
        mGeneric = (result, e) -> {
            seen[0] = result;
            // Returning true for invalid_session takes that response away from the method's own
            // listener; any other status returns false and passes it on.
            return result.status.getResponseStatus()
                    == ServerResponseSchema.Status.ResponseStatus.RESPONSE_STATUS_INVALID_SESSION;
        };
        mCore.registerGenericListener(mGeneric);

        final Got<GetVersionMethod, GetVersionMethodResponse> taken = new Got<>();
        new GetVersionMethod(new GetVersionMethodRequest(), taken).perform(mCore);
        // The method's listener is never called here, so the wait is on the generic listener
        // instead.
        idleUntil("the answer", () -> seen[0] != null);
        assertEquals(0, taken.calls);

        mAnswerer.answer(OK_VERSION);
        final Got<GetVersionMethod, GetVersionMethodResponse> passed = new Got<>();
        new GetVersionMethod(new GetVersionMethodRequest(), passed).perform(mCore);
        idleUntil("the answer", () -> passed.calls == 1);
        // Both listeners receive the very same response object.
        assertSame(seen[0], passed.response);
        // The response taken away earlier is never delivered late.
        assertEquals(0, taken.calls);
    }

    @Test
    public void datesAreSentAndReadInTheServerFormat() throws Exception {
        // The answer carries seven fraction digits and a +0300 offset.
        mAnswerer.answer("{\"status\":{\"code\":\"ok\",\"message\":\"\"},"
                + "\"result\":{\"departure\":\"2025-12-13 10:20:30.1234567+0300\"}}");
        final Got<DateMethod, DateResponse> got = new Got<>();
        new DateMethod(got).perform(mCore);
        idleUntil("the answer", () -> got.calls == 1);

        String sent = JsonParser.parseString(mAnswerer.requestBody).getAsJsonObject().get("departure").getAsString();
        // Dates go out in the default time zone at whole seconds, with the numeric offset and no
        // fraction.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").format(new Date(1765610430123L)), sent);
        // Read back, 10:20:30.1234567 at +0300 becomes 07:20:30.123 UTC: the offset is applied and
        // the fraction cut to milliseconds.
        assertEquals(Instant.parse("2025-12-13T07:20:30.123Z").toEpochMilli(), got.response.result.departure.getTime());
    }

    @Test
    public void cancelledMethodListenerIsNotCalled() throws Exception {
        mAnswerer.answer(OK_VERSION);
        // With release set, the answerer holds its reply until the latch is counted down.
        mAnswerer.release = new CountDownLatch(1);
        final Got<GetVersionMethod, GetVersionMethodResponse> got = new Got<>();
        final GetVersionMethod method = new GetVersionMethod(new GetVersionMethodRequest(), got).perform(mCore);
        // Waiting for arrival makes the cancel happen while the request is in flight.
        mAnswerer.arrived.await();
        // cancel returns true for a method still performing.
        assertTrue(method.cancel());
        // Only now may the answerer reply, after the cancel.
        mAnswerer.release.countDown();
        // The call still finishes (isPerforming clears when its result comes back), unseen.
        idleUntil("the answer", () -> !method.isPerforming());
        assertEquals(0, got.calls);

        // A method made without a listener ignores its answer.
        final GetVersionMethod unheard = new GetVersionMethod(new GetVersionMethodRequest(), null).perform(mCore);
        // Waiting for isPerforming to clear shows the call ends normally with no listener.
        idleUntil("the answer", () -> !unheard.isPerforming());
    }
}
