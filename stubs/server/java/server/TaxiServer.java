package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltario.taxiseven.core.enumerations.GenderType;
import com.peltario.taxiseven.core.enumerations.GeoType;
import com.peltario.taxiseven.core.enumerations.PaymasterTokenCardType;
import com.peltario.taxiseven.core.enumerations.UserFavoriteAddressType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the taxi server the app talks to (it cannot be had here): POST {@code <server_url>/<method>}
 * with the JSON the app's ApiCallPerformer writes, answered with HTTP 200 and
 * {@code {"status": {"code", "message"}, "result": {...}}}. It serves the 33 API methods of
 * com.peltario.taxiseven.core.methods in memory from the data files in stubs/server/data (one city, tariffs,
 * promo codes, a fleet); {@link OrderEngine} moves orders on by itself and {@link CardService} stands in for
 * the card-registration service. Test code only: it needs no Android.
 */
public class TaxiServer {

    /** Points the app's card-registration URL (CardRegistrationServices) at this machine. */
    public static final String CARD_URL_PROPERTY = "taxiseven.card_url";

    static final String OK = "ok";
    static final String ERROR = "error";
    static final String INVALID_SESSION = "invalid_session";
    static final String GEO_NOT_FOUND = "geo_not_found";

    static final Gson GSON = new Gson();

    private static final String API = "/api/";
    /** Their callers read only the result, so a failure carries none. */
    private static final Set<String> NO_PAYLOAD_ON_FAILURE = Set.of("cancelOrder", "cancelNewOrder",
            "getOrderInfo", "getCurrentOrderInfo", "getLocationInfo", "getAddressByLocation");
    private static final int NEAREST_ADDRESS_METERS = 1000;
    private static final int LIST_LIMIT = 10;

    /** A signed-in user and all that is kept for them. */
    static class User {
        int id;
        String name;
        String phone;
        String gender = GenderType.UNKNOWN.getIdentifier();
        String birthday = "";
        String promoAvailableTill = "";
        String ownPromoCode;
        String pushId;
        int bonusPoints;
        int promoPoints;
        int freeRides;
        final Set<String> usedPromoCodes = new HashSet<>();
        final Map<Integer, JsonObject> favourites = new LinkedHashMap<>();
        final Map<Integer, JsonObject> cards = new LinkedHashMap<>();
        final LinkedList<JsonObject> recentAddresses = new LinkedList<>();

        /** Promo points lapse after their date. */
        void expirePromo() {
            if (!promoAvailableTill.isEmpty() && LocalDate.now().isAfter(LocalDate.parse(promoAvailableTill))) {
                promoPoints = 0;
                promoAvailableTill = "";
            }
        }
    }

    /** A business error: the status code and the message the app shows. */
    static class Refusal extends Exception {
        final String code;
        final JsonObject result;

        Refusal(String message) {
            this(ERROR, message, new JsonObject());
        }

        Refusal(String code, String message, JsonObject result) {
            super(message);
            this.code = code;
            this.result = result;
        }
    }

    private final Random mRandom = new Random();
    private String mVersion;
    private final String mCityName;
    private final double[] mCenter;
    private final List<JsonObject> mHouses = new ArrayList<>();
    private final Map<String, List<JsonObject>> mPlaces = new HashMap<>();
    private final JsonObject mPromoCodes;
    private final OrderEngine mEngine;
    private final CardService mCardService = new CardService();
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, User> mSessions = new HashMap<>();
    private final Map<String, String[]> mPendingSignIns = new HashMap<>();
    private final Map<String, String> mLastSmsCodes = new HashMap<>();
    private final List<String> mFeedback = new ArrayList<>();
    private final Map<String, Integer> mCalls = new HashMap<>();
    private final Map<String, JsonObject> mLastRequests = new HashMap<>();
    private int mNextId;
    private HttpServer mHttpServer;
    private ScheduledExecutorService mTicker;
    private ScheduledFuture<?> mTick;
    private long mStepMillis = 10000;

    public TaxiServer() {
        JsonObject city = load("city.json").getAsJsonObject();
        mCityName = city.get("name").getAsString();
        mCenter = point(city.getAsJsonArray("center"));
        for (JsonElement e : city.getAsJsonArray("streets")) {
            JsonObject street = e.getAsJsonObject();
            double[] from = point(street.getAsJsonArray("from"));
            double[] to = point(street.getAsJsonArray("to"));
            int houses = street.get("houses").getAsInt();
            String name = street.get("name").getAsString();
            // the houses stand evenly along the street, from its first to its last
            for (int n = 1; n <= houses; n++) {
                double f = (n - 1) / (double) Math.max(1, houses - 1);
                mHouses.add(address(mCityName + ", " + name + ", " + n, name, String.valueOf(n),
                        from[0] + f * (to[0] - from[0]), from[1] + f * (to[1] - from[1])));
            }
        }
        for (GeoType type : new GeoType[] {GeoType.METRO, GeoType.STATION, GeoType.AIRPORT, GeoType.PLACE}) {
            List<JsonObject> places = new ArrayList<>();
            for (JsonElement e : city.getAsJsonArray(type.getIdentifier())) {
                double[] p = point(e.getAsJsonObject().getAsJsonArray("point"));
                places.add(address(mCityName + ", " + e.getAsJsonObject().get("name").getAsString(), null, null, p[0], p[1]));
            }
            mPlaces.put(type.getIdentifier(), places);
        }
        mPromoCodes = load("promo_codes.json").getAsJsonObject();
        mEngine = new OrderEngine(load("tariffs.json").getAsJsonArray(), load("fleet.json").getAsJsonArray(), mCenter);
        mVersion = appString("server_version");
    }

    // ================= Public API =================

    /**
     * Serves the API on loopback at the port (0: any free one) and, when {@link #CARD_URL_PROPERTY} names
     * this machine, the card-registration service at that URL. Returns the port of the API.
     */
    public synchronized int start(int port) throws IOException {
        mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttpServer.createContext(API, this::handle);
        mHttpServer.start();
        String cardUrl = System.getProperty(CARD_URL_PROPERTY);
        if (cardUrl != null && new URL(cardUrl).getHost().matches("127\\.0\\.0\\.1|localhost")) {
            try {
                mCardService.start(new URL(cardUrl));
            } catch (BindException e) {
                System.err.println("Card service not started, its port is taken: " + cardUrl);
            }
        }
        mTicker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "order-engine");
            thread.setDaemon(true);
            return thread;
        });
        setStepMillis(mStepMillis);
        return mHttpServer.getAddress().getPort();
    }

    /** The base URL the app's Core is built with. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + mHttpServer.getAddress().getPort() + "/api";
    }

    public synchronized void stop() {
        mTicker.shutdownNow();
        mHttpServer.stop(0);
        mCardService.stop();
    }

    /** How long one step of the orders (one simulated minute) takes; 10 s unless set. */
    public synchronized void setStepMillis(long millis) {
        mStepMillis = millis;
        if (mTicker != null) {
            if (mTick != null) {
                mTick.cancel(false);
            }
            mTick = mTicker.scheduleWithFixedDelay(this::step, millis, millis, TimeUnit.MILLISECONDS);
        }
    }

    /** The code the stand-in SMS gateway last sent to the phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return mLastSmsCodes.get(phone);
    }

    /** From now on getVersion answers this version. */
    public synchronized void setVersion(String version) {
        mVersion = version;
    }

    /** Ends every session, as the server does when sessions expire. */
    public synchronized void endSessions() {
        mSessions.clear();
    }

    /** How many requests of the method have reached the server. */
    public synchronized int calls(String method) {
        return mCalls.getOrDefault(method, 0);
    }

    /** The profile the server keeps for the phone, as getProfile answers it. */
    public synchronized JsonObject profileOf(String phone) {
        return profile(mUsers.get(phone));
    }

    /** The body of the last request to the API method, or null. */
    public synchronized JsonObject lastRequest(String method) {
        return mLastRequests.get(method);
    }

    /** Makes the searches for a driver now under way seem to have begun the seconds earlier. */
    public synchronized void lengthenSearches(int seconds) {
        for (User user : mUsers.values()) {
            OrderEngine.Order order = mEngine.current(user);
            if (order != null) {
                order.searchStart = order.searchStart.minusSeconds(seconds);
            }
        }
    }

    /** Starts it alone: {@code [port (that of the app's server_url)] [step in ms]}. */
    public static void main(String[] args) throws IOException {
        TaxiServer server = new TaxiServer();
        if (args.length > 1) {
            server.setStepMillis(Long.parseLong(args[1]));
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : new URL(appString("server_url")).getPort());
        System.out.println("Taxi server stand-in at " + server.getUrl());
    }

    // ================= Protocol =================

    /** One step of the orders, now. */
    public synchronized void step() {
        mEngine.step();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(API.length());
        JsonObject status = new JsonObject();
        JsonElement result;
        try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement request = JsonParser.parseReader(body);
            synchronized (this) {
                mCalls.merge(method, 1, Integer::sum);
                mLastRequests.put(method, request.isJsonObject() ? request.getAsJsonObject() : null);
                result = call(method, request.isJsonObject() ? request.getAsJsonObject() : new JsonObject());
            }
            status.addProperty("code", OK);
            status.addProperty("message", "");
        } catch (Refusal r) {
            status.addProperty("code", r.code);
            status.addProperty("message", r.getMessage());
            result = NO_PAYLOAD_ON_FAILURE.contains(method) ? null : r.result;
        } catch (RuntimeException e) {
            // a request the server cannot read: a key of the wrong type or broken JSON
            System.err.println("Unreadable request to " + method + ": " + e);
            status.addProperty("code", ERROR);
            status.addProperty("message", "Неверный запрос");
            result = NO_PAYLOAD_ON_FAILURE.contains(method) ? null : new JsonObject();
        }
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        answer.add("result", result);
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement call(String method, JsonObject rq) throws Refusal {
        switch (method) {
            case "getVersion":
                return result("version", mVersion);
            case "getAllTariffs":
                return result("tariffs", mEngine.getTariffs());
            case "register":
                return register(str(rq, "name"), str(rq, "phone"));
            case "confirmRegistration":
                return confirmRegistration(str(rq, "phone"), str(rq, "smsCode"));
            case "checkSession":
                return result("sessionIsValid", mSessions.containsKey(str(rq, "session")));
            default:
                break;
        }
        User user = mSessions.get(str(rq, "session"));
        if (user == null) {
            throw new Refusal(INVALID_SESSION, "Сессия истекла, войдите снова", new JsonObject());
        }
        switch (method) {
            case "logout":
                mSessions.remove(str(rq, "session"));
                return new JsonObject();
            case "setDeviceInfo":
                user.pushId = str(object(rq, "deviceInfo"), "pushId");
                return new JsonObject();
            case "getProfile":
                return result("profile", profile(user));
            case "updateProfile":
                return updateProfile(user, object(rq, "profile"));
            case "activatePromoCode":
                return activatePromoCode(user, str(rq, "promoCode"));
            case "getAddressByQuery":
                return addressesByQuery(str(rq, "query"));
            case "getAddressByLocation":
                return result("address", nearestAddress(point(object(rq, "point"))));
            case "getLocationInfo": {
                double[] point = point(object(rq, "point"));
                JsonObject result = result("address", nearestAddress(point));
                result.addProperty("availabilityMinutes", mEngine.minutesToFreeCar(point, str(rq, "tariffType")));
                return result;
            }
            case "getAddressByType":
                return result("addresses", addressesByType(user, str(rq, "type"), rq.get("point")));
            case "getAllFavoriteAddresses":
                return result("favoriteAddresses", array(user.favourites.values()));
            case "createFavoriteAddress":
            case "updateFavoriteAddress":
                return result("favoriteAddress", saveFavourite(user, object(rq, "favoriteAddress"),
                        method.startsWith("create")));
            case "deleteFavoriteAddress":
                if (user.favourites.remove(num(rq, "id")) == null) {
                    throw new Refusal("Адрес не найден");
                }
                return new JsonObject();
            case "createPaymasterToken":
                return result("paymasterToken", addCard(user, object(rq, "paymasterToken")));
            case "getAllPaymasterTokens":
                return result("paymasterTokens", array(user.cards.values()));
            case "deletePaymasterToken":
                if (user.cards.remove(num(rq, "id")) == null) {
                    throw new Refusal("Карта не найдена");
                }
                return new JsonObject();
            case "getOrderPrice":
                return mEngine.quote(object(rq, "order"));
            case "createOrder": {
                OrderEngine.Order order = mEngine.create(user, object(rq, "order"));
                for (JsonElement address : order.addresses) {
                    addRecentAddress(user, address.getAsJsonObject().getAsJsonObject("address"));
                }
                return order(order);
            }
            case "getCurrentOrderInfo": {
                OrderEngine.Order order = mEngine.current(user);
                return order != null ? order(order) : new JsonObject();
            }
            case "getOrderInfo":
                return order(mEngine.find(user, num(rq, "orderId")));
            case "getAllOrders":
                return result("orders", mEngine.history(user, num(rq, "offset"), num(rq, "limit")));
            case "cancelOrder":
            case "cancelNewOrder":
                return order(mEngine.cancel(user, num(rq, "orderId"), method.equals("cancelNewOrder")));
            case "setOrderPaymentType":
                return order(mEngine.setPayment(user, num(rq, "orderId"), object(rq, "paymentInfo")));
            case "setOrderFeedback":
                return order(mEngine.rate(user, num(rq, "orderId"), num(rq, "userScore"), str(rq, "userFeedback")));
            case "setForgottenThings":
                return order(mEngine.reportForgotten(user, num(rq, "orderId"), text(rq)));
            case "createOrderFeedback":
                mEngine.find(user, num(rq, "orderId")).complaints.add(text(rq));
                return new JsonObject();
            case "createFeedback":
                mFeedback.add(user.phone + ": " + text(rq));
                return new JsonObject();
            default:
                throw new Refusal("Неизвестный метод " + method);
        }
    }

    // ================= Sign-in and profile =================

    private JsonObject register(String name, String phone) throws Refusal {
        if (name == null || name.trim().isEmpty()) {
            throw new Refusal("Укажите имя");
        }
        if (phone == null || !phone.matches("\\d{11}")) {
            throw new Refusal("Неверный номер телефона");
        }
        String code = String.format(Locale.ROOT, "%04d", mRandom.nextInt(10000));
        mPendingSignIns.put(phone, new String[] {name.trim(), code});
        mLastSmsCodes.put(phone, code);
        // the stand-in SMS gateway
        System.out.println("SMS to +" + phone + ": код " + code);
        return new JsonObject();
    }

    private JsonObject confirmRegistration(String phone, String code) throws Refusal {
        String[] pending = mPendingSignIns.get(phone);
        if (pending == null || !pending[1].equals(code)) {
            throw new Refusal("Неверный код из SMS");
        }
        mPendingSignIns.remove(phone);
        User user = mUsers.get(phone);
        if (user == null) {
            user = new User();
            user.id = mUsers.size() + 1;
            user.name = pending[0];
            user.phone = phone;
            do {
                user.ownPromoCode = String.format(Locale.ROOT, "T7%05d", mRandom.nextInt(100000));
            } while (userByPromoCode(user.ownPromoCode) != null);
            mUsers.put(phone, user);
        }
        String session = UUID.randomUUID().toString();
        mSessions.put(session, user);
        return result("session", session);
    }

    private JsonObject profile(User user) {
        user.expirePromo();
        JsonObject profile = new JsonObject();
        profile.addProperty("name", user.name);
        profile.addProperty("phone", user.phone);
        profile.addProperty("gender", user.gender);
        profile.addProperty("birthday", user.birthday);
        profile.addProperty("bonusPoints", user.bonusPoints);
        profile.addProperty("promoPoints", user.promoPoints);
        profile.addProperty("promoAvailableTill", user.promoAvailableTill);
        profile.addProperty("userPromoCode", user.ownPromoCode);
        JsonArray rides = new JsonArray();
        for (int i = 0; i < user.freeRides; i++) {
            rides.add(new JsonObject());
        }
        profile.add("promoFreeRides", rides);
        return profile;
    }

    private JsonObject updateProfile(User user, JsonObject update) throws Refusal {
        String name = str(update, "name");
        String birthday = str(update, "birthday");
        String gender = str(update, "gender");
        if (birthday != null && !birthday.isEmpty()) {
            try {
                if (LocalDate.parse(birthday).isAfter(LocalDate.now())) {
                    throw new Refusal("Дата рождения ещё не наступила");
                }
            } catch (DateTimeParseException e) {
                throw new Refusal("Неверная дата рождения");
            }
        }
        if (gender != null && GenderType.fromIdentifier(gender) == null) {
            throw new Refusal("Неизвестный пол");
        }
        // what is absent stays as it was; an empty birthday clears it
        if (name != null && !name.trim().isEmpty()) {
            user.name = name.trim();
        }
        if (birthday != null) {
            user.birthday = birthday;
        }
        if (gender != null) {
            user.gender = gender;
        }
        return result("profile", profile(user));
    }

    private JsonObject activatePromoCode(User user, String code) throws Refusal {
        code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        JsonObject effect = mPromoCodes.getAsJsonObject("codes").getAsJsonObject(code);
        User friend = userByPromoCode(code);
        if (effect == null && friend != null && friend != user) {
            effect = mPromoCodes.getAsJsonObject("friend");
        }
        if (effect == null) {
            throw new Refusal("Промокод не найден");
        }
        if (!user.usedPromoCodes.add(code)) {
            throw new Refusal("Промокод уже активирован");
        }
        user.expirePromo();
        user.bonusPoints += num(effect, "bonusPoints", 0);
        user.freeRides += num(effect, "freeRides", 0);
        if (effect.has("promoPoints")) {
            user.promoPoints += num(effect, "promoPoints", 0);
            user.promoAvailableTill = LocalDate.now().plusDays(num(effect, "days", 0)).toString();
        }
        JsonObject result = result("result", str(effect, "message"));
        result.add("profile", profile(user));
        return result;
    }

    private User userByPromoCode(String code) {
        for (User user : mUsers.values()) {
            if (user.ownPromoCode.equals(code)) {
                return user;
            }
        }
        return null;
    }

    // ================= Addresses =================

    private static JsonObject address(String name, String street, String house, double lat, double lon) {
        JsonObject point = new JsonObject();
        point.addProperty("latitude", Math.round(lat * 1e6) / 1e6);
        point.addProperty("longitude", Math.round(lon * 1e6) / 1e6);
        JsonObject address = new JsonObject();
        address.addProperty("name", name);
        address.addProperty("street", street);
        address.addProperty("houseNumber", house);
        address.add("point", point);
        return address;
    }

    /** "street house": every word of the street in its name, the house exactly. */
    private JsonObject addressesByQuery(String query) throws Refusal {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT).replace('ё', 'е').replace(',', ' ').trim();
        Matcher m = Pattern.compile("^(.*?)(?:\\s+(\\d+\\S*))?$").matcher(q);
        m.matches();
        String[] words = m.group(1).trim().split("\\s+");
        String house = m.group(2);
        JsonArray found = new JsonArray();
        for (JsonObject address : mHouses) {
            String street = address.get("street").getAsString().toLowerCase(Locale.ROOT).replace('ё', 'е');
            boolean matches = !words[0].isEmpty() && (house == null || house.equals(address.get("houseNumber").getAsString()));
            for (String word : words) {
                matches &= street.contains(word);
            }
            if (matches && found.size() < LIST_LIMIT) {
                found.add(address);
            }
        }
        if (found.size() == 0) {
            throw new Refusal(GEO_NOT_FOUND, "Адрес не найден", result("addresses", found));
        }
        return result("addresses", found);
    }

    private JsonObject nearestAddress(double[] point) throws Refusal {
        List<JsonObject> sorted = byDistance(mHouses, point);
        if (OrderEngine.meters(point, point(sorted.get(0).getAsJsonObject("point"))) > NEAREST_ADDRESS_METERS) {
            throw new Refusal(GEO_NOT_FOUND, "Адрес не найден", new JsonObject());
        }
        return sorted.get(0);
    }

    private JsonArray addressesByType(User user, String type, JsonElement point) throws Refusal {
        GeoType geoType = GeoType.fromIdentifier(type);
        if (geoType == null) {
            throw new Refusal("Неизвестный тип адреса");
        }
        if (geoType == GeoType.RECENT) {
            return array(user.recentAddresses);
        }
        List<JsonObject> places = geoType == GeoType.HOUSE ? mHouses : mPlaces.getOrDefault(type, List.of());
        double[] near = point != null && point.isJsonObject() ? point(point.getAsJsonObject()) : mCenter;
        List<JsonObject> sorted = byDistance(places, near);
        return array(sorted.subList(0, Math.min(LIST_LIMIT, sorted.size())));
    }

    private static List<JsonObject> byDistance(List<JsonObject> addresses, double[] point) {
        List<JsonObject> sorted = new ArrayList<>(addresses);
        sorted.sort(Comparator.comparingDouble(a -> OrderEngine.meters(point, point(a.getAsJsonObject("point")))));
        return sorted;
    }

    /** Remembers the addresses of an order, newest first. */
    private void addRecentAddress(User user, JsonObject address) {
        user.recentAddresses.removeIf(a -> a.get("point").equals(address.get("point")));
        user.recentAddresses.addFirst(address);
        if (user.recentAddresses.size() > LIST_LIMIT) {
            user.recentAddresses.removeLast();
        }
    }

    private JsonObject saveFavourite(User user, JsonObject favourite, boolean create) throws Refusal {
        point(object(object(favourite, "address"), "point"));
        String type = str(favourite, "userType");
        if (type == null) {
            type = UserFavoriteAddressType.DEFAULT.getIdentifier();
        } else if (UserFavoriteAddressType.fromIdentifier(type) == null) {
            throw new Refusal("Неизвестный тип адреса");
        }
        Integer id = create ? Integer.valueOf(++mNextId) : num(favourite, "id");
        if (!create && !user.favourites.containsKey(id)) {
            throw new Refusal("Адрес не найден");
        }
        JsonObject saved = favourite.deepCopy();
        saved.addProperty("id", id);
        saved.addProperty("userType", type);
        user.favourites.put(id, saved);
        return saved;
    }

    // ================= Cards =================

    private JsonObject addCard(User user, JsonObject token) throws Refusal {
        if (!mCardService.take(str(token, "token"))) {
            throw new Refusal("Карта не подтверждена платёжным сервисом");
        }
        String name = str(token, "name");
        String expireDate = str(token, "expireDate");
        String cardType = str(token, "cardType");
        if (name == null || expireDate == null || PaymasterTokenCardType.fromIdentifier(cardType) == null) {
            throw new Refusal("Неверные данные карты");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", ++mNextId);
        card.addProperty("name", name);
        card.addProperty("expireDate", expireDate);
        card.addProperty("cardType", cardType);
        user.cards.put(mNextId, card);
        return card;
    }

    // ================= Helpers =================

    private JsonObject order(OrderEngine.Order order) {
        return result("order", mEngine.render(order));
    }

    private static JsonObject result(String key, Object value) {
        JsonObject result = new JsonObject();
        result.add(key, GSON.toJsonTree(value));
        return result;
    }

    private static JsonArray array(Collection<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Integer num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    static int num(JsonObject o, String key, int absent) {
        Integer n = num(o, key);
        return n != null ? n : absent;
    }

    static JsonObject object(JsonObject o, String key) throws Refusal {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonObject()) {
            throw new Refusal("Неверный запрос: нет " + key);
        }
        return e.getAsJsonObject();
    }

    private static String text(JsonObject rq) throws Refusal {
        String text = str(rq, "text");
        if (text == null || text.trim().isEmpty()) {
            throw new Refusal("Напишите сообщение");
        }
        return text.trim();
    }

    /** A point of the wire, {"latitude", "longitude"}. */
    static double[] point(JsonObject point) {
        return new double[] {point.get("latitude").getAsDouble(), point.get("longitude").getAsDouble()};
    }

    /** A point of the data files, [latitude, longitude]. */
    static double[] point(JsonArray point) {
        return new double[] {point.get(0).getAsDouble(), point.get(1).getAsDouble()};
    }

    private static JsonElement load(String name) {
        try (InputStream in = TaxiServer.class.getResourceAsStream("/server/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** A string of the app's resources (values/strings.xml, copied beside the data files), or "". */
    private static String appString(String name) {
        try (InputStream in = TaxiServer.class.getResourceAsStream("/server/values/strings.xml")) {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element string = (Element) strings.item(i);
                if (name.equals(string.getAttribute("name"))) {
                    return string.getTextContent();
                }
            }
            return "";
        } catch (Exception e) {
            throw new IllegalStateException("strings.xml", e);
        }
    }
}
