/*
 * Checks receipt validation and the purchase callback URL. GooglePlayPurchasesManager is asked
 * whether one fixed receipt is legitimate: synchronously before the test posts that receipt to the
 * payment server, and asynchronously through its listener after. FonPurchasesManager maps a
 * callback URL to success, failure or error using the transaction IDs registered with it.
 */
package com.torsarix.wifi.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsarix.cm.lib.core.managers.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/** Receipt checks against the receipt stand-in (stubs/server/payment.py) and the purchase callback URL. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	private static final String DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"pass 1 hour\"}";
	private static final String SIGNATURE = "c2lnbmF0dXJl+/=";

	/**
	 * One test expects this receipt to fail and another confirms it, so the reset request comes
	 * first to keep results independent of test order.
	 */
	@Before
	public void reset() throws Exception {
		HttpUtils.getUrl("https://payment.example/__reset");
	}

	@Test
	public void aReceiptNobodyConfirmedIsNotLegit() {
		assertFalse(new GooglePlayPurchasesManager().isReceiptLegit("42", DATA, SIGNATURE));
	}

	@Test
	public void aConfirmedReceiptIsLegitAndReportedToTheListener() throws Exception {
		// The test's own control request makes the stand-in accept exactly this receipt.
		Map<String, String> receipt = new HashMap<>();
		receipt.put("purchaseId", "Android42");
		receipt.put("purchaseData", DATA);
		receipt.put("inAppSignature", SIGNATURE);
		HttpUtils.getUrlByPost("https://payment.example/__receipt", receipt);

		// A one-element array lets the anonymous listener write the result; it stays null, failing
		// the assert, if the listener is never called.
		final Boolean[] legit = new Boolean[1];
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the check runs at once, on this thread
		new GooglePlayPurchasesManager().isReceiptLegitAsync("42", DATA, SIGNATURE,
				new GooglePlayPurchasesManager.OnReceiptValidationFinishedListener() {
					@Override
					public void onReceiptValidationFinished(boolean result) {
						legit[0] = result;
					}
				});
		// The executor override runs the check at once, but the result reaches the listener
		// through the main looper, so the looper must be idled first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Boolean.TRUE, legit[0]);
	}

	@Test
	public void theCallbackURLGivesTheResultAndThePurchase() {
		FonPurchasesManager manager = new FonPurchasesManager();
		String tx = FonPurchasesManager.generateTransactionID();
		manager.addTransactionID(tx, "P-7");
		assertEquals(FonPurchasesManager.PURCHASE_SUCCESS,
				manager.processResponseURL("fonapp://fon-purchase?result_code=success&transaction_id=" + tx));
		assertEquals("P-7", manager.getPurchaseID());
		assertEquals(FonPurchasesManager.PURCHASE_FAIL,
				manager.processResponseURL("fonapp://fon-purchase?result_code=fail&transaction_id=" + tx));
		assertEquals(FonPurchasesManager.PURCHASE_ERROR,
				manager.processResponseURL("fonapp://fon-purchase?result_code=fail"));
		assertEquals(FonPurchasesManager.PURCHASE_ERROR,
				manager.processResponseURL("https://example.org/?result_code=success&transaction_id=" + tx));
	}
}
