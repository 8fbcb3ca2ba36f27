package server;

import static com.peltario.taxiseven.core.enumerations.OrderStatus.AWAITING_PAYMENT;
import static com.peltario.taxiseven.core.enumerations.OrderStatus.CANCELED_BY_CLIENT;
import static com.peltario.taxiseven.core.enumerations.OrderStatus.CANCELED_NO_DRIVER;
import static com.peltario.taxiseven.core.enumerations.OrderStatus.COMPLETED;
import static com.peltario.taxiseven.core.enumerations.OrderStatus.DRIVER_IS_AWAITING;
import static com.peltario.taxiseven.core.enumerations.OrderStatus.DRIVER_IS_ON_WAY;
import static com.peltario.taxiseven.core.enumerations.OrderStatus.POSTPONED;
import static com.peltario.taxiseven.core.enumerations.OrderStatus.SEARCHING_FOR_DRIVER;
import static com.peltario.taxiseven.core.enumerations.OrderStatus.TRAVELLING;
import static server.TaxiServer.num;
import static server.TaxiServer.object;
import static server.TaxiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.enumerations.TariffType;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.TaxiServer.Refusal;
import server.TaxiServer.User;

/**
 * The orders of the taxi server stand-in ({@link TaxiServer}): prices from the tariffs, and the fleet of
 * fleet.json serving orders that move on by themselves, one step (one simulated minute) at a time: the
 * nearest free car of the tariff is found, drives to the pick-up, waits, travels from stop to stop with the
 * taximeter running, then the order awaits payment when paid by card, and is completed.
 */
class OrderEngine {

    /** The road between two points is longer than the straight line. */
    private static final double ROAD_FACTOR = 1.3;
    /** Average speed in town, 25 km/h: the metres a car drives in one step. */
    private static final double METERS_PER_MINUTE = 25000 / 60.0;
    /** Empty and jammed roads, for the taximeter's price range. */
    private static final double FAST_METERS_PER_MINUTE = 40000 / 60.0;
    private static final double SLOW_METERS_PER_MINUTE = 15000 / 60.0;
    private static final int AWAITING_STEPS = 2;
    private static final int SEARCH_STEPS = 30;
    /** A postponed order starts its search this long before departure. */
    private static final int SEARCH_AHEAD_MINUTES = 20;
    private static final int HISTORY_PAGE_LIMIT = 50;
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<OrderStatus> ACTIVE = EnumSet.of(POSTPONED, SEARCHING_FOR_DRIVER, DRIVER_IS_ON_WAY,
            DRIVER_IS_AWAITING, TRAVELLING, AWAITING_PAYMENT);
    private static final String CASH = PaymentType.CASH.getIdentifier();
    private static final String CASHLESS = PaymentType.CASHLESS.getIdentifier();
    private static final String PROMO = PaymentType.PROMO.getIdentifier();

    static class Car {
        JsonObject driver;
        double[] position;
        final Set<String> tariffs = new HashSet<>();
        Order order;
    }

    static class Order {
        int id;
        User user;
        OrderStatus status;
        /** Steps spent in the present status. */
        int steps;
        LocalDateTime departure;
        LocalDateTime searchStart;
        String finished;
        JsonArray addresses;
        /** The points of the addresses; the town centre follows when only the pick-up is given. */
        List<double[]> route;
        int nextStop;
        JsonObject tariff;
        JsonArray optionIds;
        int optionsPrice;
        String pricingType;
        String paymentType;
        Integer paymasterTokenId;
        boolean useBonusPoints;
        Integer usedBonusPoints;
        String commentary;
        Integer partnerOid;
        int price;
        Car car;
        double[] driverPosition;
        double travelledMeters;
        int travelledMinutes;
        Integer userScore;
        String userFeedback;
        /** Rated: no longer the user's current order. */
        boolean closed;
        String forgottenThings;
        final List<String> complaints = new ArrayList<>();
    }

    private final JsonArray mTariffs;
    private final double[] mCenter;
    private final List<Car> mCars = new ArrayList<>();
    private final List<Order> mOrders = new ArrayList<>();
    private int mNextId = 1000;

    OrderEngine(JsonArray tariffs, JsonArray fleet, double[] center) {
        mTariffs = tariffs;
        mCenter = center;
        for (JsonElement e : fleet) {
            Car car = new Car();
            car.driver = e.getAsJsonObject().deepCopy();
            car.position = TaxiServer.point(car.driver.remove("position").getAsJsonArray());
            car.driver.remove("tariffs").getAsJsonArray().forEach(t -> car.tariffs.add(t.getAsString()));
            mCars.add(car);
        }
    }

    JsonArray getTariffs() {
        return mTariffs;
    }

    // ================= Prices =================

    private JsonObject tariff(String type) throws Refusal {
        String wanted = type != null ? type : TariffType.STANDARD.getIdentifier();
        for (JsonElement tariff : mTariffs) {
            if (wanted.equals(str(tariff.getAsJsonObject(), "type"))) {
                return tariff.getAsJsonObject();
            }
        }
        throw new Refusal("Тариф недоступен");
    }

    private static int optionsPrice(JsonObject tariff, JsonArray optionIds) throws Refusal {
        int sum = 0;
        for (JsonElement id : optionIds) {
            JsonObject found = null;
            for (JsonElement option : tariff.getAsJsonArray("options")) {
                if (option.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                    found = option.getAsJsonObject();
                }
            }
            if (found == null) {
                throw new Refusal("Опция недоступна в этом тарифе");
            }
            sum += found.get("price").getAsInt();
        }
        return sum;
    }

    private static int landing(JsonObject tariff) {
        return tariff.get("landingPrice").getAsInt();
    }

    private static int byDistance(JsonObject tariff, double meters) {
        return (int) Math.round(tariff.get("perKm").getAsDouble() * meters / 1000);
    }

    private static int byTime(JsonObject tariff, double minutes) {
        return (int) Math.round(tariff.get("perMinute").getAsDouble() * minutes);
    }

    private static int price(JsonObject tariff, int optionsPrice, double meters, double minutes) {
        return landing(tariff) + byDistance(tariff, meters) + byTime(tariff, minutes) + optionsPrice;
    }

    /** A fixed price and the taximeter's range for an order of the wire (OrderCreate). */
    JsonObject quote(JsonObject rq) throws Refusal {
        JsonObject tariff = tariff(str(rq, "tariffType"));
        int options = optionsPrice(tariff, optionIds(rq));
        double meters = routeMeters(route(rq.getAsJsonArray("addresses")));
        JsonObject quote = new JsonObject();
        // the fixed price is the average trip rounded up to tens
        quote.addProperty("fixedPrice", (int) Math.ceil(price(tariff, options, meters, meters / METERS_PER_MINUTE) / 10.0) * 10);
        quote.addProperty("taximeterMinPrice", price(tariff, options, meters, meters / FAST_METERS_PER_MINUTE));
        quote.addProperty("taximeterMaxPrice", price(tariff, options, meters, meters / SLOW_METERS_PER_MINUTE));
        return quote;
    }

    // ================= Orders =================

    Order create(User user, JsonObject rq) throws Refusal {
        for (Order order : mOrders) {
            if (order.user == user && ACTIVE.contains(order.status)) {
                throw new Refusal("У вас уже есть активный заказ");
            }
        }
        Order o = new Order();
        o.user = user;
        o.tariff = tariff(str(rq, "tariffType"));
        o.optionIds = optionIds(rq);
        o.optionsPrice = optionsPrice(o.tariff, o.optionIds);
        o.addresses = rq.getAsJsonArray("addresses");
        o.route = route(o.addresses);
        o.pricingType = str(rq, "pricingType") != null ? str(rq, "pricingType") : PricingType.TAXIMETER.getIdentifier();
        if (PricingType.fromIdentifier(o.pricingType) == null) {
            throw new Refusal("Неизвестный тип расчёта");
        }
        LocalDateTime now = LocalDateTime.now();
        String departure = str(rq, "departure");
        try {
            o.departure = departure == null || departure.isEmpty() ? now : LocalDateTime.parse(departure, DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new Refusal("Неверное время подачи");
        }
        if (o.departure.isBefore(now.minusMinutes(1))) {
            throw new Refusal("Время подачи уже прошло");
        }
        o.commentary = str(rq, "commentary") != null ? str(rq, "commentary") : "";
        o.useBonusPoints = rq.has("useBonusPoints") && rq.get("useBonusPoints").getAsBoolean();
        o.partnerOid = num(rq, "OID");
        JsonObject quote = quote(rq);
        o.price = quote.get(PricingType.FIXED.getIdentifier().equals(o.pricingType) ? "fixedPrice" : "taximeterMinPrice").getAsInt();
        // last: a free ride is taken only for an order that is made
        pay(o, str(rq, "paymentType"), num(rq, "paymasterTokenId"));
        if (o.route.size() == 1) {
            o.route.add(mCenter);
        }
        o.status = o.departure.isAfter(now.plusMinutes(SEARCH_AHEAD_MINUTES)) ? POSTPONED : SEARCHING_FOR_DRIVER;
        o.searchStart = now;
        o.id = ++mNextId;
        mOrders.add(o);
        return o;
    }

    private static void pay(Order o, String type, Integer paymasterTokenId) throws Refusal {
        type = type != null ? type : CASH;
        if (PaymentType.fromIdentifier(type) == null) {
            throw new Refusal("Неизвестный способ оплаты");
        }
        if (type.equals(CASHLESS) && !o.user.cards.containsKey(paymasterTokenId)) {
            throw new Refusal("Карта не найдена");
        }
        if (type.equals(PROMO) && !PROMO.equals(o.paymentType)) {
            if (o.user.freeRides == 0) {
                throw new Refusal("Нет бесплатных поездок");
            }
            o.user.freeRides--;
        } else if (!type.equals(PROMO) && PROMO.equals(o.paymentType)) {
            o.user.freeRides++;
        }
        o.paymentType = type;
        o.paymasterTokenId = type.equals(CASHLESS) ? paymasterTokenId : null;
    }

    Order find(User user, Integer id) throws Refusal {
        for (Order order : mOrders) {
            if (order.user == user && id != null && order.id == id) {
                return order;
            }
        }
        throw new Refusal("Заказ не найден");
    }

    /** The user's unfinished order: active, awaiting payment, or completed and not yet rated. */
    Order current(User user) {
        for (int i = mOrders.size() - 1; i >= 0; i--) {
            Order o = mOrders.get(i);
            if (o.user == user && (ACTIVE.contains(o.status) || o.status == COMPLETED && !o.closed)) {
                return o;
            }
        }
        return null;
    }

    /** The user's orders, newest first. */
    JsonArray history(User user, Integer offset, Integer limit) {
        JsonArray page = new JsonArray();
        int skip = offset != null ? offset : 0;
        int max = Math.min(limit != null ? limit : 10, HISTORY_PAGE_LIMIT);
        for (int i = mOrders.size() - 1; i >= 0 && page.size() < max; i--) {
            if (mOrders.get(i).user == user && skip-- <= 0) {
                page.add(render(mOrders.get(i)));
            }
        }
        return page;
    }

    /** cancelOrder until the trip starts, cancelNewOrder only while searching. */
    Order cancel(User user, Integer id, boolean whileSearching) throws Refusal {
        Order o = find(user, id);
        Set<OrderStatus> cancellable = whileSearching ? EnumSet.of(SEARCHING_FOR_DRIVER)
                : EnumSet.of(POSTPONED, SEARCHING_FOR_DRIVER, DRIVER_IS_ON_WAY, DRIVER_IS_AWAITING);
        if (!cancellable.contains(o.status)) {
            throw new Refusal(o.status == TRAVELLING ? "Поездку уже нельзя отменить" : "Заказ нельзя отменить");
        }
        if (PROMO.equals(o.paymentType)) {
            o.user.freeRides++;
        }
        finish(o, CANCELED_BY_CLIENT);
        return o;
    }

    Order setPayment(User user, Integer id, JsonObject info) throws Refusal {
        Order o = find(user, id);
        if (!ACTIVE.contains(o.status)) {
            throw new Refusal("Заказ уже завершён");
        }
        pay(o, str(info, "paymentType"), num(info, "paymasterTokenId"));
        if (info.has("useBonusPoints") && o.status != AWAITING_PAYMENT) {
            o.useBonusPoints = info.get("useBonusPoints").getAsBoolean();
        }
        return o;
    }

    Order rate(User user, Integer id, Integer score, String feedback) throws Refusal {
        Order o = find(user, id);
        if (o.status != COMPLETED || o.closed) {
            throw new Refusal("Оценить можно только завершённую поездку");
        }
        if (score == null || score < 0 || score > 5) {
            throw new Refusal("Оценка от 0 до 5");
        }
        o.userScore = score;
        o.userFeedback = feedback;
        o.closed = true;
        return o;
    }

    Order reportForgotten(User user, Integer id, String text) throws Refusal {
        Order o = find(user, id);
        if (o.travelledMinutes == 0) {
            throw new Refusal("Поездка ещё не состоялась");
        }
        o.forgottenThings = text;
        return o;
    }

    /** Minutes until the nearest free car of the tariff reaches the point; 0 when there is none. */
    int minutesToFreeCar(double[] point, String tariffType) {
        Car car = nearestFreeCar(point, tariffType != null ? tariffType : TariffType.STANDARD.getIdentifier());
        return car == null ? 0 : Math.max(1, minutes(roadMeters(car.position, point)));
    }

    // ================= Moving on =================

    /** One step of every order. */
    void step() {
        LocalDateTime now = LocalDateTime.now();
        for (Order o : mOrders) {
            o.steps++;
            switch (o.status) {
                case POSTPONED:
                    if (!now.isBefore(o.departure.minusMinutes(SEARCH_AHEAD_MINUTES))) {
                        moveOn(o, SEARCHING_FOR_DRIVER);
                        o.searchStart = now;
                    }
                    break;
                case SEARCHING_FOR_DRIVER:
                    o.car = nearestFreeCar(o.route.get(0), str(o.tariff, "type"));
                    if (o.car != null) {
                        o.car.order = o;
                        moveOn(o, DRIVER_IS_ON_WAY);
                    } else if (o.steps >= SEARCH_STEPS) {
                        finish(o, CANCELED_NO_DRIVER);
                    }
                    break;
                case DRIVER_IS_ON_WAY:
                    if (drive(o.car, o.route.get(0)) >= 0) {
                        moveOn(o, DRIVER_IS_AWAITING);
                    }
                    break;
                case DRIVER_IS_AWAITING:
                    if (o.steps >= AWAITING_STEPS) {
                        moveOn(o, TRAVELLING);
                        o.nextStop = 1;
                    }
                    break;
                case TRAVELLING:
                    travel(o);
                    break;
                case AWAITING_PAYMENT:
                    // the card is charged, unless it was deleted; a change to cash is paid to the driver
                    if (!CASHLESS.equals(o.paymentType) || o.user.cards.containsKey(o.paymasterTokenId)) {
                        finish(o, COMPLETED);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void travel(Order o) {
        double left = drive(o.car, o.route.get(o.nextStop));
        o.travelledMeters += left >= 0 ? left : METERS_PER_MINUTE;
        o.travelledMinutes++;
        if (PricingType.TAXIMETER.getIdentifier().equals(o.pricingType)) {
            o.price = price(o.tariff, o.optionsPrice, o.travelledMeters, o.travelledMinutes);
        }
        if (left >= 0 && ++o.nextStop == o.route.size()) {
            release(o);
            if (o.useBonusPoints && !PROMO.equals(o.paymentType)) {
                // promo points first: they lapse
                o.user.expirePromo();
                int used = Math.min(o.price, o.user.promoPoints + o.user.bonusPoints);
                int promo = Math.min(used, o.user.promoPoints);
                o.user.promoPoints -= promo;
                o.user.bonusPoints -= used - promo;
                o.usedBonusPoints = used;
            }
            if (CASHLESS.equals(o.paymentType)) {
                moveOn(o, AWAITING_PAYMENT);
            } else {
                finish(o, COMPLETED);
            }
        }
    }

    /**
     * Drives the car one step toward the target. Returns the road metres it took to arrive, or -1 while
     * it is still on its way.
     */
    private static double drive(Car car, double[] target) {
        double left = roadMeters(car.position, target);
        if (left <= METERS_PER_MINUTE) {
            car.position = target;
            return left;
        }
        double f = METERS_PER_MINUTE / left;
        car.position = new double[] {car.position[0] + f * (target[0] - car.position[0]),
                car.position[1] + f * (target[1] - car.position[1])};
        return -1;
    }

    private Car nearestFreeCar(double[] point, String tariffType) {
        Car nearest = null;
        for (Car car : mCars) {
            if (car.order == null && car.tariffs.contains(tariffType)
                    && (nearest == null || meters(car.position, point) < meters(nearest.position, point))) {
                nearest = car;
            }
        }
        return nearest;
    }

    private static void moveOn(Order o, OrderStatus status) {
        o.status = status;
        o.steps = 0;
    }

    private static void finish(Order o, OrderStatus status) {
        release(o);
        moveOn(o, status);
        o.finished = LocalDateTime.now().format(DATE_TIME);
    }

    /** The car is free again; the order keeps where its driver was. */
    private static void release(Order o) {
        if (o.car != null && o.car.order == o) {
            o.driverPosition = o.car.position;
            o.car.order = null;
        }
    }

    // ================= The wire =================

    /** The order as the app reads it (OrderOutput). */
    JsonObject render(Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("id", o.id);
        j.addProperty("clientId", o.user.id);
        j.addProperty("number", String.valueOf(o.id));
        j.addProperty("commentary", o.commentary);
        j.addProperty("departure", o.departure.format(DATE_TIME));
        j.addProperty("finished", o.finished);
        j.add("addresses", o.addresses);
        j.addProperty("status", o.status.getIdentifier());
        j.addProperty("price", o.price);
        j.addProperty("useBonusPoints", o.useBonusPoints);
        j.addProperty("usedBonusPoints", o.usedBonusPoints);
        j.add("optionIds", o.optionIds);
        j.addProperty("tariffType", str(o.tariff, "type"));
        j.addProperty("pricingType", o.pricingType);
        j.addProperty("paymentType", o.paymentType);
        if (o.paymasterTokenId != null) {
            j.add("paymasterInfo", o.user.cards.get(o.paymasterTokenId));
        }
        if (o.car != null) {
            JsonObject driver = o.car.driver.deepCopy();
            driver.add("position", point(o.car.order == o ? o.car.position : o.driverPosition));
            j.add("driverInfo", driver);
        }
        if (o.status == SEARCHING_FOR_DRIVER) {
            j.addProperty("searchingForDriverSeconds", Duration.between(o.searchStart, LocalDateTime.now()).getSeconds());
        } else if (o.status == DRIVER_IS_ON_WAY) {
            j.addProperty("timeToNextPointMinutes", minutes(roadMeters(o.car.position, o.route.get(0))));
        } else if (o.status == TRAVELLING) {
            double left = roadMeters(o.car.position, o.route.get(o.nextStop));
            j.addProperty("currentAddressIndex", o.nextStop);
            j.addProperty("distanceToNextPointMeters", Math.round(left));
            j.addProperty("timeToNextPointMinutes", minutes(left));
        }
        // every taximeter order carries it, zero until the trip begins: the app's taximeter dialog reads it in any status
        if (PricingType.TAXIMETER.getIdentifier().equals(o.pricingType)) {
            JsonObject taximeter = new JsonObject();
            taximeter.addProperty("travelledDistanceKM", Math.round(o.travelledMeters / 1000));
            taximeter.addProperty("travelledTimeMinutes", o.travelledMinutes);
            taximeter.addProperty("priceByTime", byTime(o.tariff, o.travelledMinutes));
            taximeter.addProperty("priceByDistance", byDistance(o.tariff, o.travelledMeters));
            taximeter.addProperty("priceByLanding", landing(o.tariff));
            j.add("taximeterInfo", taximeter);
        }
        j.addProperty("userScore", o.userScore);
        j.addProperty("userFeedback", o.userFeedback);
        return j;
    }

    private static JsonObject point(double[] p) {
        JsonObject point = new JsonObject();
        point.addProperty("latitude", p[0]);
        point.addProperty("longitude", p[1]);
        return point;
    }

    private static JsonArray optionIds(JsonObject rq) {
        return rq.has("optionIds") ? rq.getAsJsonArray("optionIds") : new JsonArray();
    }

    /** The points of an order's addresses (OrderAddress[]), the pick-up first. */
    private static List<double[]> route(JsonArray addresses) throws Refusal {
        if (addresses == null || addresses.size() == 0) {
            throw new Refusal("Укажите адрес подачи");
        }
        List<double[]> route = new ArrayList<>();
        for (JsonElement address : addresses) {
            route.add(TaxiServer.point(object(object(address.getAsJsonObject(), "address"), "point")));
        }
        return route;
    }

    private static double routeMeters(List<double[]> route) {
        double meters = 0;
        for (int i = 1; i < route.size(); i++) {
            meters += roadMeters(route.get(i - 1), route.get(i));
        }
        return meters;
    }

    private static int minutes(double roadMeters) {
        return (int) Math.ceil(roadMeters / METERS_PER_MINUTE);
    }

    private static double roadMeters(double[] a, double[] b) {
        return meters(a, b) * ROAD_FACTOR;
    }

    /** The straight distance between two points, in metres. */
    static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
