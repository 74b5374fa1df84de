/*
 * Asks a remote endpoint whether a Google Play purchase receipt is genuine. isReceiptLegit builds
 * a query from the purchase ID, purchase data and signature, and fetches a JSON reply through the
 * JSONGetter. It treats a "result" of "OK" as valid. Because it blocks, isReceiptLegitAsync runs
 * it in an AsyncTask and reports the boolean to a listener.
 */
package com.torsarix.wifi.payments;

import android.os.AsyncTask;
import android.util.Log;

import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.util.JSONGetter;
import com.torsarix.wifi.util.StandardJSONGetter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPurchasesManager {
    private static final String TAG = GooglePlayPurchasesManager.class.getName();

    private static final String RESULT = "result";
    private static final String OK = "OK";

    private JSONGetter jsonGetter;
    private final String receiptValidationURL = FonApp.PAYMENT_URL;
    /**
     * These parameters are appended directly to the payment URL. Each %s takes a URL-encoded value
     * in the order purchase ID, purchase data, signature.
     */
    private static final String receiptValidationParameters = "&purchaseId=%s&purchaseData=%s&inAppSignature=%s";

    public GooglePlayPurchasesManager() {
        jsonGetter = new StandardJSONGetter();
    }

    /**
     * Lets callers supply their own JSONGetter in place of StandardJSONGetter, for example a stub
     * that returns a fixed reply.
     */
    public GooglePlayPurchasesManager(JSONGetter jsonGetter) {
        this.jsonGetter = jsonGetter;
    }

    public void isReceiptLegitAsync(String purchaseID, String purchaseData, String inAppSignature,
                                    OnReceiptValidationFinishedListener callback) {
        // The strings go in the order doInBackground unpacks them, and swapping them would send
        // values under the wrong parameter.
        new ValidateReceiptRequestAsyncTask(callback).execute(purchaseID, purchaseData, inAppSignature);
    }

    /**
     * Returns false unless all arguments are non-null, encoding succeeds, a JSON object comes
     * back, and its "result" equals "OK" exactly. A missing "result" key lands in the
     * JSONException branch and also gives false.
     */
    public boolean isReceiptLegit(String purchaseID, String purchaseData, String inAppSignature) {
        boolean receiptLegit = false;
        if (purchaseID != null && purchaseData != null && inAppSignature != null) {
            try {
                String formattedReceiptValidationURL =
                        receiptValidationURL + String.format(receiptValidationParameters,
                                URLEncoder.encode( "Android" + purchaseID, "UTF-8"),
                                URLEncoder.encode(purchaseData, "UTF-8"),
                                URLEncoder.encode(inAppSignature, "UTF-8")
                        );

                Log.d(TAG, String.format("Encoded URL purchase receipt validation: %s", formattedReceiptValidationURL));

                JSONObject jsonObject = jsonGetter.getJSONFromURL(formattedReceiptValidationURL);

                if (jsonObject == null) {
                    Log.d(TAG, "Didn't receive a valid response from our receipt validation server!");
                } else {
                    try {
                        String result = jsonObject.getString(RESULT);
                        if (result.equals(OK)) {
                            receiptLegit = true;
                            Log.d(TAG, "Receipt is validated as legit.");
                        } else {
                            Log.d(TAG, "Receipt is validated as NOT legit.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return receiptLegit;
    }

    /**
     * Runs the outer isReceiptLegit off the main thread, and onPostExecute passes the outcome to
     * the listener on the main thread.
     */
    private class ValidateReceiptRequestAsyncTask extends AsyncTask<String, String, Boolean> {

        private OnReceiptValidationFinishedListener callback;

        public ValidateReceiptRequestAsyncTask(OnReceiptValidationFinishedListener callback) {
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String purchaseID = args[0];
            String purchaseData = args[1];
            String inAppSignature = args[2];

            return isReceiptLegit(purchaseID, purchaseData, inAppSignature);
        }

        @Override
        protected void onPostExecute(Boolean legit) {
            callback.onReceiptValidationFinished(legit);
        }
    }

    /**
     * Receives true only when the server confirmed the receipt, and false on every failure path.
     */
    public interface OnReceiptValidationFinishedListener {
        void onReceiptValidationFinished(boolean legit);
    }
}
