package com.torsarix.wifi.payments;

import java.util.HashMap;

public class FonPurchasesManager {

    public static final String STR_PURCHASE_SUCCESS = "success";
    public static final String STR_PURCHASE_FAIL = "fail";

    public static final int PURCHASE_SUCCESS = 0;
    public static final int PURCHASE_FAIL = 1;
    /**
     * This is also processResponseURL's starting result, so non-matching or malformed URLs report
     * PURCHASE_ERROR too.
     */
    public static final int PURCHASE_ERROR = -1;

    /**
     * addTransactionID creates this lazily, so it stays null until the first registration.
     */
    private static HashMap<String, String> transactionIDToPurchaseID;

    private static String transactionID;
    private static String purchaseID;

    public static String generateTransactionID() {
        long t = System.currentTimeMillis();
        // Current milliseconds are scaled by 1000, so for example 1500 ms gives "1500000".
        t *= 1000;
        return Long.toString(t);
    }

    public int processResponseURL(String responseURL) {
        int returnResult = -1;

        if (responseURL.startsWith("fonapp://") && responseURL.contains("fon-purchase")) {
            String params = responseURL.substring(responseURL.lastIndexOf('?') + 1);
            String[] paramKeyValues = params.split("&");

            if (paramKeyValues != null && paramKeyValues.length == 2) {
                String[] resultCodeKeyValues = paramKeyValues[0].split("=");

                if (resultCodeKeyValues != null && resultCodeKeyValues.length == 2) {
                    String resultCode = resultCodeKeyValues[1];

                    if (resultCode.equals(STR_PURCHASE_SUCCESS)) {
                        returnResult = PURCHASE_SUCCESS;

                        String transactionIDKeyValue = paramKeyValues[1];
                        transactionID = transactionIDKeyValue.substring(transactionIDKeyValue.lastIndexOf('=') + 1);

                        purchaseID = getPurchaseIDFromTransactionID(transactionID);

                        // Each transaction resolves once, so a repeated success URL for it finds
                        // no entry.
                        removeTransactionID(transactionID);
                    } else if (resultCode.equals(STR_PURCHASE_FAIL)) {
                        returnResult = PURCHASE_FAIL;
                    } else {
                        returnResult = PURCHASE_ERROR;
                    }
                }
            }
        }
        return returnResult;
    }

    public String getPurchaseID() {
        return purchaseID;
    }

    public void addTransactionID(String transactionID, String purchaseID) {
        if (transactionIDToPurchaseID == null)
            transactionIDToPurchaseID = new HashMap<String, String>();

        transactionIDToPurchaseID.put(transactionID, purchaseID);
    }

    public String getPurchaseIDFromTransactionID(String transactionID) {
        // Returns an empty string if nothing was ever registered, but null for an unknown key once
        // the table exists.
        return transactionIDToPurchaseID != null ? transactionIDToPurchaseID.get(transactionID) : "";
    }

    public void removeTransactionID(String transactionID) {
        if (transactionIDToPurchaseID != null) {
            transactionIDToPurchaseID.remove(transactionID);
        }
    }
}
