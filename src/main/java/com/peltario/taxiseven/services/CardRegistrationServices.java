/*
 * Registers a payment card by posting its details to a card endpoint and reading an access token
 * from the XML reply. getInstance hands out one lazily created shared object. registrationCard
 * builds a TieCardServices, subscribes the optional listener and starts a RegistrationCard task on
 * a one-thread pool, so registrations run one after another. The task form-encodes the card fields
 * and signs them with SHA-256 over body, timestamp and merchant key. It sends the signature and
 * timestamp as headers and stores the parsed token in its owning TieCardServices. It then reports
 * success or failure to each subscribed listener on the main thread.
 */
package com.peltario.taxiseven.services;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.peltario.taxiseven.ui.view.Subscription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CardRegistrationServices
{
    private static final String LOG_TAG = "CRS";

    private static CardRegistrationServices sInstance;

    /**
     * A single worker thread means a second registration waits until the first task's network call
     * and parsing have finished.
     */
    private ExecutorService mServiceThreadPool = Executors.newFixedThreadPool(1);

    public static interface CardServicesStateListener
    {
        void onCardServicesStateListener(TieCardServices services, Boolean success);
    }

    /**
     * Returns at once; the outcome arrives later through the listener, and the token through
     * getTokenId on the returned object.
     */
    public TieCardServices registrationCard(String cardNumber, String cardHolder, String expirationDate, String cvv, CardServicesStateListener listener)
    {
        TieCardServices tieCardServices = new TieCardServices();
        // Subscribing before the task starts ensures the listener is registered before
        // onPostExecute can notify and clear the list.
        if (listener != null)
            tieCardServices.subscribe(listener);

        tieCardServices.startProcessingRegistration(cardNumber, cardHolder, expirationDate, cvv);
        return tieCardServices;
    }

    public static CardRegistrationServices getInstance()
    {
        // Lazy creation on first call; later calls return the same object and so share its
        // one-thread pool.
        if (sInstance == null)
        {
            sInstance = new CardRegistrationServices();
        }

        return sInstance;
    }

    /**
     * Inner (non-static) class, so every instance shares the enclosing object's thread pool; each
     * instance carries one registration and its resulting token.
     */
    public final class TieCardServices extends Subscription<CardServicesStateListener>
    {
        /**
         * Written by the background task only on success, so it stays null after a failure or
         * before the task ends.
         */
        private String mAccessToken;

        public String getTokenId() { return mAccessToken; }

        public TieCardServices()
        {}

        public void startProcessingRegistration(String cardNumber, String cardHolder, String expirationDate, String cvv)
        {
            // Each call creates a fresh AsyncTask, since one AsyncTask instance can be executed
            // only once; the empty String array fills the unused varargs parameter.
            new RegistrationCard(cardNumber, cardHolder, expirationDate, cvv).executeOnExecutor(mServiceThreadPool, new String[0]);
        }

        private class RegistrationCard extends AsyncTask<String, Void, Boolean>
        {
            String mNumber;
            String mHolder;
            String mExpirationDate;
            String mCvv;

            /**
             * Timeouts are kept as long but cast to int for HttpsURLConnection: 5 s to connect, 15
             * s to wait between reads.
             */
            private final static long CONNECTION_TIMEOUT_MILLIS = 5000;
            private final static long READ_TIMEOUT_MILLIS = 15000;

            RegistrationCard(String number, String holder, String expirationDate, String cvv)
            {
                mNumber = number;
                mHolder = holder;
                mExpirationDate = expirationDate;
                mCvv = cvv;
            }

            @Override
            protected Boolean doInBackground(String... strings)
            {
                HttpsURLConnection urlConnection = null;
                try
                {
                    String token = "";
                    // Seconds since the epoch, rounded to a whole number: 1700000000500 ms gives
                    // 1700000000.5, which formats as 1700000001.
                    String iat = String.format("%.0f", (new Date().getTime() / (double) 1000));

                    // Built with an empty base so getEncodedQuery yields just the percent-encoded
                    // form body, for example client_id=...&card_number=...&response_type=code.
                    Uri formUri = new Uri.Builder()
                    .appendQueryParameter("client_id", MERCHANT_ID)
                    .appendQueryParameter("card_number", mNumber)
                    .appendQueryParameter("card_holder", mHolder)
                    .appendQueryParameter("card_expiry", mExpirationDate)
                    .appendQueryParameter("card_cvv", mCvv)
                    .appendQueryParameter("response_type", "code")
                    .build();

                    String request = formUri.getEncodedQuery();

                    // The signature must cover exactly the bytes posted below, so it is computed
                    // from the same encoded string that is later written.
                    String hash = getHash(request, iat);
                    Uri.Builder builder = Uri.parse(CARD_URL).buildUpon();

                    URL url = new URL(builder.build().toString());
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setReadTimeout((int) READ_TIMEOUT_MILLIS);
                    urlConnection.setConnectTimeout((int) CONNECTION_TIMEOUT_MILLIS);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The server gets the same iat value that went into the hash, so it can
                    // rebuild the signed text.
                    urlConnection.setRequestProperty("iat", iat);
                    urlConnection.setRequestProperty("alg", "hash");
                    urlConnection.setRequestProperty("type", "rest");
                    urlConnection.setRequestProperty ("resp-type", "xml");
                    urlConnection.setRequestProperty ("sign", hash);
                    // Writing to the output stream sends the POST; getInputStream then waits for
                    // the response and throws for HTTP error codes, which leads to the catch
                    // block.
                    urlConnection.getOutputStream().write(request.getBytes(Charset.forName("UTF-8")));
                    InputStream in = urlConnection.getInputStream();
                    if (null != in)
                    {
                        // strip the byte order mark before parsing
                        String responseXml = convertInputStreamToString(in).replace("\uFEFF", "");
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        // Entity references are left as nodes rather than expanded into the parsed
                        // tree.
                        dbFactory.setExpandEntityReferences(false);
                        DocumentBuilder db = dbFactory.newDocumentBuilder();
                        InputSource is = new InputSource(new StringReader(responseXml));

                        Document doc = db.parse(is);
                        Element e = doc.getDocumentElement();

                        // Takes the text of the first access_token element anywhere under the
                        // root, or null when there is none.
                        token = getTokenAccess("access_token", e);

                        // TextUtils.isEmpty treats both null and an empty string as no token, so
                        // either ends in failure.
                        if(!TextUtils.isEmpty(token))
                        {
                            mAccessToken = token;
                            return true;
                        }
                        else
                        {
                            Log.e(LOG_TAG, "Access token is empty");
                        }
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Input stream is empty");
                    }

                }
                catch (Exception e)
                {
                    // Any failure here, whether network, HTTP status, XML parsing or the URL
                    // itself, makes the task return false.
                    Log.e(LOG_TAG, "CardServicesException while performing api call: " + e.getMessage());
                    e.printStackTrace();

                    // Logs only the first line of the server's error body, which usually carries
                    // the reason for an HTTP error; if the connection was never created, this
                    // inner catch takes the resulting exception.
                    try
                    {
                        InputStream es = urlConnection.getErrorStream();
                        BufferedReader br = new BufferedReader (new InputStreamReader (es));
                        String firstLine = br.readLine();
                        Log.e(LOG_TAG, firstLine);
                    }
                    catch(Exception ex)
                    {
                        Log.e(LOG_TAG, "Error stream get error: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                finally
                {
                    // Runs on both success and failure paths, releasing the connection after the
                    // result is decided.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                // Runs on the main thread once doInBackground returns; every non-null subscriber
                // gets the same result and this TieCardServices.
                for (final CardServicesStateListener listener : mListeners)
                {
                    if (listener != null)
                    {
                        listener.onCardServicesStateListener(TieCardServices.this, success);
                    }
                }
                // Clearing makes each listener fire at most once per registration.
                mListeners.clear();
            }

            private String convertInputStreamToString(InputStream in) throws IOException
            {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder total = new StringBuilder();
                // Lines are joined with no separator, so line breaks in the reply are dropped
                // before parsing.
                for (String line; (line = bufferedReader.readLine()) != null; )
                {
                    total.append(line);
                }
                return total.toString();
            }

            private String getHash(String request, String iat)
            {
                // The signed text is body;timestamp;key joined by semicolons, for example
                // a=1;1700000001;key.
                String signedText = String.format("%1$s;%2$s;%3$s", request, iat, MERCHANT_KEY);
                byte[] hashArray = null;
                try
                {
                    hashArray = sha256(signedText);
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                // NO_WRAP keeps the Base64 on one line so it can be sent as a single header value.
                return Base64.encodeToString(hashArray, Base64.NO_WRAP);
            }

            private byte[] sha256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
            {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(text.getBytes(Charset.forName("UTF-8")));
                return md.digest();
            }

            /**
             * Reads the value of the first child node, which is the text for an element like
             * <access_token>abc</access_token>; an element with no children gives null.
             */
            private String getTokenAccess(String tagName, Element e)
            {
                String value = null;
                NodeList elements = e.getElementsByTagName(tagName);
                if(elements != null && elements.getLength() > 0)
                {
                    Node element = elements.item(0);
                    NodeList children = element.getChildNodes();
                    if(children != null && children.getLength() > 0)
                    {
                        value = children.item(0).getNodeValue();
                    }
                }

                return value;
            }
        }
    }

    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String MERCHANT_KEY = "YOUR_MERCHANT_KEY";
    /**
     * A system property named taxiseven.card_url replaces the endpoint; without it the built-in
     * default address is used.
     */
    private static final String CARD_URL = System.getProperty("taxiseven.card_url", "https://paymaster.ru/direct/authorize/card");
}
