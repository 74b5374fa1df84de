/*
 * Exercises BillingManager end to end: before each test the billing service is reset and alice's
 * credentials are stored, then a test buys a catalogue product, follows or drives its payment, and
 * checks the purchase status, the passes that become available and how ProductFormatter renders
 * them. The helpers chain: product looks a name up in the live catalogue, buy feeds that product
 * with a fresh transaction ID and Paypal into processPurchase, and format wraps ProductFormatter
 * in a given style. The refusal test stores a second user after alice buys, so the status check
 * runs for an account that does not own the purchase.
 */
package com.torsarix.cm.lib.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.torsarix.cm.lib.core.beans.BillingInformation;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.utils.ProductFormatter;
import com.torsarix.cm.lib.core.utils.ProductFormatter.ProductFormatterStyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.TimeZone;

/** The billing calls against the billing stand-in (stubs/server/eambilling.py), signed in at the user API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BillingManager billing = new BillingManager();

	@Before
	public void signIn() throws Exception {
		// Clears the service's purchases first so orders from an earlier test do not show up in
		// the status, available or used lists; the response itself is ignored.
		HttpUtils.getUrl("https://billing.api.example/__reset");
		// The billing calls take the user from these stored credentials, which is what lets
		// refusedRequestsRaiseInvalidInput switch users just by storing bob.
		store("alice", "secret");
	}

	private void store(String user, String password) throws Exception {
		new UserManager().storeUserCredential(app, UserManagerTest.credential(user, password));
	}

	/**
	 * Fetches the catalogue afresh on every call and matches the exact product name; an unknown
	 * name fails the test with AssertionError instead of returning null.
	 */
	private Product product(String name) throws Exception {
		for (Product product : billing.getProductsAndPaymentMethods().getProducts()) {
			if (product.getProductName().equals(name)) {
				return product;
			}
		}
		throw new AssertionError(name + " is not in the catalogue");
	}

	/**
	 * Each purchase gets a new ID from generateTransactionID, pays with Paypal (one of the two
	 * methods the catalogue offers) and passes the library's own success and error URLs as
	 * callbacks.
	 */
	private PurchaseOrder buy(String name) throws Exception {
		return billing.processPurchase(app, product(name), BillingManager.generateTransactionID(), "Paypal",
				BillingManager.PROCESS_PURCHASE_SUCCESS_URL, BillingManager.PROCESS_PURCHASE_ERROR_URL, false);
	}

	private String format(ProductFormatterStyle style, Product product) {
		return new ProductFormatter(app, style).productToString(product);
	}

	@Test
	public void theCatalogueListsProductsAndPaymentMethods() throws Exception {
		BillingInformation information = billing.getProductsAndPaymentMethods();
		List<String> products = new ArrayList<>();
		for (Product product : information.getProducts()) {
			products.add(product.getProductName() + ": " + format(ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_SHORT, product));
		}
		// The product list is compared in order, while the payment methods are compared as a set,
		// so only their membership counts.
		assertEquals(Arrays.asList("Pass1Day: 1 day", "Pass1Hour: 1 hour", "Bundle5Hours: 5 hours"), products);
		assertEquals(new HashSet<>(Arrays.asList("CreditCard", "Paypal")), information.getPayments());
	}

	@Test
	public void aPurchaseStaysUnpaidAndItsPaymentPageReportsAFailure() throws Exception {
		PurchaseOrder order = buy("Pass1Hour");
		assertEquals("https://billing.api.example/eambilling/v1/payment?purchaseId=" + order.getPurchaseID(),
				order.getPaymentURL());
		assertEquals(BillingManager.PURCHASE_STATUS_PAYMENT_PENDING, billing.getPurchaseStatus(app, order.getPurchaseID()));

		HttpURLConnection page = (HttpURLConnection) new URL(order.getPaymentURL()).openConnection();
		// Redirects are not followed so that the Location header, the callback the payment page
		// sends the browser to, can be read and handed to processResponseURL.
		page.setInstanceFollowRedirects(false);
		// With nobody paying, the page points at the error callback: processResponseURL reports
		// FAIL, the status moves from pending to not completed, and no pass becomes available.
		assertEquals(BillingManager.PURCHASE_CALLBACK_RESPONSE_FAIL, billing.processResponseURL(page.getHeaderField("Location")));
		assertEquals(BillingManager.PURCHASE_STATUS_PAYMENT_NOT_COMPLETED,
				billing.getPurchaseStatus(app, order.getPurchaseID()));
		assertEquals(Collections.emptyList(), billing.getAvailableProducts(app));
	}

	@Test
	public void aPurchasePaidByTheTestsOwnCallGivesAPassToBurn() throws Exception {
		PurchaseOrder order = buy("Bundle5Hours");
		// The test pays through the service's own pay endpoint, whose response body is the success
		// callback URL a browser would be sent to.
		String callback = HttpUtils.getUrlByPost("https://billing.api.example/__pay",
				Collections.singletonMap("purchaseId", order.getPurchaseID())).getContent();
		assertEquals(BillingManager.PURCHASE_CALLBACK_RESPONSE_SUCCESS, billing.processResponseURL(callback));
		// processResponseURL also records the purchase ID, which the static getPurchaseID then
		// returns.
		assertEquals(order.getPurchaseID(), BillingManager.getPurchaseID());
		assertEquals(BillingManager.PURCHASE_STATUS_PAYED, billing.getPurchaseStatus(app, order.getPurchaseID()));

		List<Product> passes = billing.getAvailableProducts(app);
		assertEquals(1, passes.size());
		// Today's UTC date is re-parsed in the default zone and printed in the short locale
		// format, so the expected string shows the UTC calendar day even when the local day
		// differs.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String today = DateFormat.getDateInstance(DateFormat.SHORT).format(
				new SimpleDateFormat("yyyy-MM-dd").parse(utc.format(new Date())));
		assertEquals("5 hours (" + today + ")", format(ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_LONG, passes.get(0)));

		// Burning starts the pass: it stays in getAvailableProducts, flagged as being burnt, with
		// all five hours left because no time has passed yet.
		billing.burnProduct(passes.get(0));
		Product burning = billing.getAvailableProducts(app).get(0);
		assertTrue(burning.getBeingBurnt());
		assertEquals("5 hours (5 hours left)",
				format(ProductFormatterStyle.PRODUCT_FORMATTER_STYLE_LONG_WITH_REMAINING_TIME, burning));
		// The purchase is billed, but its pass is still in use.
		assertEquals(Collections.emptyList(), billing.getUsedProducts(app, 0, 10));
	}

	@Test
	public void refusedRequestsRaiseInvalidInput() throws Exception {
		// Three refusals follow: reading alice's purchase while bob is stored, buying a name the
		// catalogue lacks, and burning a product that carries only a pass ID.
		PurchaseOrder alices = buy("Pass1Day");
		Product unknown = new Product();
		unknown.setProductName("Pass1Year");
		Product noPass = new Product();
		noPass.setPassID("PASS100");
		store("bob", "hunter2");
		expectInvalidInput(() -> billing.getPurchaseStatus(app, alices.getPurchaseID()));
		expectInvalidInput(() -> billing.processPurchase(app, unknown, "1", "Paypal", "a", "b", false));
		// burnProduct returns nothing, so the lambda returns null to fit Callable.
		expectInvalidInput(() -> {
			billing.burnProduct(noPass);
			return null;
		});
	}

	/**
	 * Passes only on InvalidInputException; a normal return hits fail, and any other exception
	 * propagates and fails the test.
	 */
	private static void expectInvalidInput(Callable<?> call) throws Exception {
		try {
			call.call();
			fail("no InvalidInputException");
		} catch (InvalidInputException expected) {
		}
	}
}
