package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the card-registration (billing) service that the app's CardRegistrationServices posts a
 * signed card form to over HTTPS, reading an access_token from the XML answer. It serves that URL's path on
 * loopback with the JVM's default SSL context (the key store of javax.net.ssl.keyStore: the self-signed
 * certificate the build makes with keytool), checks the sign header and the card, and issues a token that
 * {@link TaxiServer} then accepts once in createPaymasterToken.
 */
class CardService {

    /** The merchant's id and key as the app holds them. */
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String MERCHANT_KEY = "YOUR_MERCHANT_KEY";

    private final Set<String> mIssuedTokens = new HashSet<>();
    private HttpsServer mServer;

    void start(URL url) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext(url.getPath(), this::handle);
        server.start();
        mServer = server;
    }

    void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** Whether the token was issued here and not used yet; it is used up. */
    synchronized boolean take(String token) {
        return mIssuedTokens.remove(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String iat = exchange.getRequestHeaders().getFirst("iat");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String error = null;
        if (sign == null || iat == null || !sign.equals(sign(body, iat))) {
            error = "invalid_signature";
        } else if (!MERCHANT_ID.equals(form.get("client_id"))) {
            error = "invalid_client";
        } else if (!luhn(form.getOrDefault("card_number", ""))) {
            error = "invalid_card_number";
        } else if (expired(form.get("card_expiry"))) {
            error = "invalid_card_expiry";
        } else if (!form.getOrDefault("card_cvv", "").matches("\\d{3}")) {
            error = "invalid_card_cvv";
        }
        String xml;
        if (error == null) {
            String token = UUID.randomUUID().toString();
            synchronized (this) {
                mIssuedTokens.add(token);
            }
            xml = "<response><access_token>" + token + "</access_token><token_type>card</token_type></response>";
        } else {
            xml = "<response><error>" + error + "</error></response>";
        }
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(error == null ? 200 : 400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Base64 of SHA-256 over "body;iat;key". */
    private static String sign(String body, String iat) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((body + ";" + iat + ";" + MERCHANT_KEY).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The expiry comes as yyyy-MM. */
    private static boolean expired(String expiry) {
        try {
            return expiry == null || YearMonth.parse(expiry).isBefore(YearMonth.now());
        } catch (DateTimeParseException e) {
            return true;
        }
    }
}
