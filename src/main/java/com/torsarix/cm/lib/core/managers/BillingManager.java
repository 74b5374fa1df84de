package com.torsarix.cm.lib.core.managers;

import android.content.Context;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.BillingInformation;
import com.torsarix.cm.lib.core.beans.Product;
import com.torsarix.cm.lib.core.beans.PurchaseOrder;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.xml.sax.SAXException;

/**
 * This class is the entry point to SDK upon which all billing related processes between
 * your application and SDK will be executed.
 */
public class BillingManager
{
	private final static String LOG_TAG = BillingManager.class.getSimpleName();
	private static final String BILLING_PRODUCT_CATALOG_URL = "/productCatalog";
	private static final String BILLING_MY_PRODUCT_MANAGEMENT = "/myProductManagement";
	private static final String BILLING_MY_PURCHASES_URL = "/myPurchases";
	
	public static final String PURCHASE_STATUS_PAYED = "PAYED";		// Payment has been finished.
	public static final String PURCHASE_STATUS_BILLED = "BILLED";			// Payment and billing have been finished.
	public static final String PURCHASE_STATUS_BILLING_ERROR = "BILLING_ERROR";		// Payment finished but billing failed.
	public static final String PURCHASE_STATUS_PAYMENT_ERROR = "PAYMENT_ERROR";	// Payment failed.
	public static final String PURCHASE_STATUS_PAYMENT_PENDING = "PAYMENT_PENDING";	// Payment in progress.
	/// Payment was not completed.
	public static final String PURCHASE_STATUS_PAYMENT_NOT_COMPLETED = "PAYMENT_NOT_COMPLETED";
	
	public static final int PURCHASE_CALLBACK_RESPONSE_ERROR = -1;
	/**
	 * ERROR (-1) means the URL could not be parsed. SUCCESS (0) and FAIL (1) map the result codes
	 * "success" and "fail".
	 */
	public static final int PURCHASE_CALLBACK_RESPONSE_SUCCESS = 0;
	public static final int PURCHASE_CALLBACK_RESPONSE_FAIL = 1;
	
	private static final String STR_PURCHASE_SUCCESS = "success";
	private static final String STR_PURCHASE_FAIL = "fail";
	/// Callback URL reporting a successful purchase.
	public static String PROCESS_PURCHASE_SUCCESS_URL = "fonapp://fon-purchase?result_code=success";
	/// Callback URL reporting a failed purchase.
	public static String PROCESS_PURCHASE_ERROR_URL = "fonapp://fon-purchase?result_code=fail";
	/**
	 * The purchase ID and the transaction map are static, so every BillingManager instance shares
	 * them. They are accessed without synchronization.
	 */
	private static String mPurchaseID;

	/** Key is transactionID and value is purchaseID*/
	private static HashMap<String, String> transactionIDToPurchaseID;

	private UserManager mUserManager;
	private BillingServicesManager mBillingServicesManager;

	public BillingManager()
	{
		mBillingServicesManager = new BillingServicesManager();
		mUserManager = new UserManager();
	}


	/**
	 * This method determines status of purchase flow which is initialized
	 * by processPurchase(..) method. If this status is 0 (success) it is determined
	 * if purchase was successful or not by next call to getPurchaseStatus(..) method
	 * which returns the status of the purchase (PAYED, BILLED, BILLING_ERROR etc.)
	 * 
	 * @param String responseURL
	 * 
	 * @see processPurchase
	 * @see getPurchaseStatus
	 * @return int 1 - fail 0 - success -1 - error
	 */
	public int processResponseURL(String responseURL) {
		int result = PURCHASE_CALLBACK_RESPONSE_ERROR;
		if (responseURL.startsWith("fonapp://") && responseURL.contains("fon-purchase")) {
			// Without '?', the index is -1 and the whole URL is treated as the query.
			int startIndex = responseURL.lastIndexOf('?');
			String query = responseURL.substring(startIndex + 1);
			// Exactly two parameters are required: result code first, transaction ID second. Key
			// names are never checked, only positions. For example,
			// "?result_code=success&transaction_id=42" yields SUCCESS with transaction ID "42".
			String[] keyValues = query.split("&");
			if (keyValues.length != 2) {
				return result;
			}
			String[] codeKeyValueValues = keyValues[0].split("=");
			// A first value that contains '=' splits into more than two parts and yields ERROR.
			if (codeKeyValueValues.length != 2) {
				return result;
			}
			String resultCode = codeKeyValueValues[1];
			if (resultCode.equals(STR_PURCHASE_SUCCESS)) {
				result = PURCHASE_CALLBACK_RESPONSE_SUCCESS;
				String transactionIDKeyValue = keyValues[1];
				// Only the text after the last '=' is taken. A pair with no '=' is used whole as
				// the ID.
				int transactionIDIndex = transactionIDKeyValue.lastIndexOf('=');
				String transactionID = transactionIDKeyValue.substring(transactionIDIndex + 1);
				// The ID resolves if addTransactionID (processPurchase) registered it. Otherwise
				// mPurchaseID becomes null, or "" when no ID was ever registered. The mapping is
				// then removed, so a repeated callback for the same ID finds nothing.
				mPurchaseID = getPurchaseID(transactionID);
				removeTransactionID(transactionID);
			}
			else if (resultCode.equals(STR_PURCHASE_FAIL)) {
				result = PURCHASE_CALLBACK_RESPONSE_FAIL;
			}
		}
		return result;
	}

	/**
	 * Returns available products and payment methods
	 * <p>
	 * To prepare purchase request user must choose product
	 * and payment method from returned list an create purchase
	 * with processPurchase(..)
	 * 
	 * @see processPurchase
	 * @return BillingInformation object containing list of payment methods and products
	 * @throws InternalErrorException
	 * @throws InvalidInputException
	 */
	public BillingInformation getProductsAndPaymentMethods () throws InternalErrorException, InvalidInputException
	{
		// A null channel name is passed on to the request builder.
		return getProductsAndPaymentMethods(null);
	}

	/**
	 * Returns available products and payment methods
	 * <p>
	 * To prepare purchase request user must choose product
	 * and payment method from returned list an create purchase
	 * with processPurchase(..)
	 * 
	 * @see processPurchase
	 * @param channelName
	 * @return BillingInformation object containing list of payment methods and products
	 * @throws InternalErrorException
	 * @throws InvalidInputException
	 */
	public BillingInformation getProductsAndPaymentMethods (String channelName) throws InternalErrorException, InvalidInputException
	{
		// Each call builds its own DefaultHttpClient; no client is shared between methods.
		HttpClient httpClient = new DefaultHttpClient();
		CoreLibrary coreLibrary = CoreLibrary.sharedInstance();
		URL billingAPIURL = coreLibrary.getBillingAPIURL();
		
		// Check if billing API URL is configured in the library
		if (billingAPIURL == null) {
			throw new InternalErrorException("Billing API URL is not configured in the library." );
		}
		// The path is appended to the URL's text form, so a base ending in '/' produces a doubled
		// slash.
		HttpPost httpPost = new HttpPost(billingAPIURL + BILLING_PRODUCT_CATALOG_URL);

		// Encoding, transport and XML failures are all rethrown as InternalErrorException with the
		// original as cause.
		try
		{
			StringEntity se = new StringEntity(mBillingServicesManager.createGetProductsAndPayments(channelName),HTTP.UTF_8);
			String response = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);
			Logger.logDebug(LOG_TAG,"ProductsAndPaymentMethods - Response: "+response);

			return mBillingServicesManager.processGetProductsAndPaymentsResponse(response);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new InternalErrorException(e);
		} catch (IOException e)
		{
			throw new InternalErrorException(e);
		} catch (XPathExpressionException e)
		{
			throw new InternalErrorException(e);
		} catch (ParserConfigurationException e)
		{
			throw new InternalErrorException(e);
		} catch (SAXException e)
		{
			throw new InternalErrorException(e);
		}
	}

	/**
	 * Returns available not expired products from user's Fon account
	 * @param context
	 * @return
	 * @throws InvalidInputException
	 * @throws InternalErrorException
	 * @throws InvalidCredentialsException
	 */
	public List<Product> getAvailableProducts(Context context) throws InvalidInputException,
	InternalErrorException, InvalidCredentialsException
	{
		// When validateStoredUser returns false, no request is sent and null is returned.
		if (mUserManager.validateStoredUser(context))
		{
			HttpClient httpClient = new DefaultHttpClient();
			CoreLibrary coreLibrary = CoreLibrary.sharedInstance();
			URL billingAPIURL = coreLibrary.getBillingAPIURL();
			
			// Check if billing API URL is configured in the library
			if (billingAPIURL == null) {
				throw new InternalErrorException("Billing API URL is not configured in the library." );
			}
			HttpPost httpPost = new HttpPost(billingAPIURL + BILLING_MY_PRODUCT_MANAGEMENT);
			
			try
			{
				StringEntity se = new StringEntity(mBillingServicesManager.createGetMyAvailableProducts(),HTTP.UTF_8);
				String response = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);
				Logger.logDebug(LOG_TAG,"AvailableProducts - Response: "+response);
				HashMap<String, Product> result =  mBillingServicesManager.processGetMyProductsResponse(response);
				// Products come from a map keyed by product ID, so list order follows HashMap
				// iteration, not the response.
				return new ArrayList<Product>(result.values());
				
			} catch (UnsupportedEncodingException e)
			{
				throw new InternalErrorException(e);
			} catch (IOException e)
			{
				throw new InternalErrorException(e);
			} catch (XPathExpressionException e)
			{
				throw new InternalErrorException(e);
			} catch (ParserConfigurationException e)
			{
				throw new InternalErrorException(e);
			} catch (SAXException e)
			{
				throw new InternalErrorException(e);
			} 
		}
		return null;
	}


	/**
	 * Returns used not expired products from user's Fon account
	 * @param context
	 * @param offset
	 * @param limit
	 * @return
	 * @throws InvalidInputException
	 * @throws InternalErrorException
	 * @throws InvalidCredentialsException
	 */
	public List<Product> getUsedProducts(Context context, int offset, int limit) throws InvalidInputException,
	InternalErrorException, InvalidCredentialsException
	{
		if (mUserManager.validateStoredUser(context))
		{
			HttpClient httpClient = new DefaultHttpClient();
			CoreLibrary coreLibrary = CoreLibrary.sharedInstance();
			URL billingAPIURL = coreLibrary.getBillingAPIURL();
			
			// Check if billing API URL is configured in the library
			if (billingAPIURL == null) {
				throw new InternalErrorException("Billing API URL is not configured in the library." );
			}
			
			HttpPost httpPostAvailable = new HttpPost(billingAPIURL + BILLING_MY_PRODUCT_MANAGEMENT);
			HttpPost httpPostPurchased = new HttpPost(billingAPIURL + BILLING_MY_PURCHASES_URL);

			try
			{
				// Get Available Products
				StringEntity seAvailable = new StringEntity(mBillingServicesManager.createGetMyAvailableProducts(),HTTP.UTF_8);
				// Both requests run in order on one client; a failure in the first skips the
				// second.
				String responseAvailable = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPostAvailable, seAvailable);
				Logger.logDebug(LOG_TAG,"UsedProducts - ResponseAvailable: "+responseAvailable);
				HashMap<String, Product> resultMyProducts =  mBillingServicesManager.processGetMyProductsResponse(responseAvailable);

				// Get Purchased Products
				StringEntity sePurchased = new StringEntity(mBillingServicesManager.createSearchMyBilledPurchases(offset, limit));
				String responsePurchased = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPostPurchased, sePurchased);
				Logger.logDebug(LOG_TAG,"UsedProducts - ResponsePurchased: "+responsePurchased);
				HashMap<String, Product> resultPurchased =  mBillingServicesManager.processSearchMyBilledPurchasesResponse(responsePurchased);

				// Get all used products by finding out which purchased is not currently available
				for (String productID : resultMyProducts.keySet()) {
					resultPurchased.remove(productID);
				}
				return new ArrayList<Product>(resultPurchased.values());

			} catch (UnsupportedEncodingException e)
			{
				throw new InternalErrorException(e);
			} catch (IOException e)
			{
				throw new InternalErrorException(e);
			} catch (XPathExpressionException e)
			{
				throw new InternalErrorException(e);
			} catch (ParserConfigurationException e)
			{
				throw new InternalErrorException(e);
			} catch (SAXException e)
			{
				throw new InternalErrorException(e);
			} 
		}
		return null;
	}


	/**
	 * Method which initializes purchase flow SDK should execute
	 * <p><b>NOTE: Error or SuccessCallbackURL must have Fon APP scheme</b><br/>
	 * This method demand the following parameters:<br/>
	 * productID - must have valid productID - get it by calling [BillingManager.getProductsAndPaymentMethods]<br/>
	 * TransactionID - must be unique <br/>
	 * paymentMethodID - must have valid paymentMethodID - get it by calling [BillingManager.getProductsAndPaymentMethods]<br/>
	 * successCallback - callback which receives the response if the purchase is successful<br/>
	 * errorCallback - callback which receives the response if any error occurred in the purchase flow<br/>
	 * <p>
	 *
	 * @param context
	 * @param product - Product object to be purchased
	 * @param transactionID - Unique code for purchase
	 * @param paymentMethodID - PaymentMethodID to be used for purchase (obtained through getProductsAndPaymentMethods call)
	 * @param successCallbackURL - To be executed if purchase is successful
	 * @param errorCallbackURL - To be executed if purchase is unsuccessful
	 * @param burnPass - whether the pass should be burned
	 * @return
	 * @throws InvalidInputException
	 * @throws InternalErrorException
	 * @throws InvalidCredentialsException
	 */
	public PurchaseOrder processPurchase(Context context, Product product, String transactionID, String paymentMethodID, String successCallbackURL,
			String errorCallbackURL, boolean burnPass) throws InvalidInputException,
			InternalErrorException, InvalidCredentialsException
	{
		return processPurchase(context, product, transactionID, paymentMethodID,
			successCallbackURL, errorCallbackURL, burnPass, null);
	}


	public PurchaseOrder processPurchase(Context context, Product product, String transactionID, String paymentMethodID, String successCallbackURL,
			String errorCallbackURL, boolean burnPass, String channelName) throws InvalidInputException,
			InternalErrorException, InvalidCredentialsException
	{
		// When validateStoredUser returns false, the server is not contacted and null is returned.
		if (mUserManager.validateStoredUser(context))
		{
			HttpClient httpClient = new DefaultHttpClient();
			CoreLibrary coreLibrary = CoreLibrary.sharedInstance();
			URL billingAPIURL = coreLibrary.getBillingAPIURL();
			
			// Check if billing API URL is configured in the library
			if (billingAPIURL == null) {
				throw new InternalErrorException("Billing API URL is not configured in the library." );
			}

			HttpPost httpPost = new HttpPost(billingAPIURL + BILLING_MY_PURCHASES_URL);
			try
			{
				StringEntity se = new StringEntity(mBillingServicesManager.createProcessPurchaseRequest(product, transactionID, paymentMethodID,
						successCallbackURL, errorCallbackURL, burnPass, channelName),HTTP.UTF_8);
				String response = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);
				Logger.logDebug(LOG_TAG, "ProcessPurchase - Response: "+response);
				PurchaseOrder purchaseOrder = mBillingServicesManager.processProcessPurchaseResponse(response);
				// The caller's transaction ID is stamped on the order and registered, so that
				// processResponseURL maps it to the purchase ID.
				purchaseOrder.setTransactionID(transactionID);
				addTransactionID(transactionID, purchaseOrder.getPurchaseID());
				return purchaseOrder;
			} catch (UnsupportedEncodingException e)
			{
				throw new InternalErrorException(e);
			} catch (IOException e)
			{
				throw new InternalErrorException(e);
			} catch (XPathExpressionException e)
			{
				throw new InternalErrorException(e);
			} catch (ParserConfigurationException e)
			{
				throw new InternalErrorException(e);
			} catch (SAXException e)
			{
				throw new InternalErrorException(e);
			} 
		}
		return null;
	}

	/**
	 * Method which returns current status of request created with processPurchase call
	 * @param context
	 * @param purchaseID - Unique identifier of purchase request obtained in [processPurchase]
	 * @return String status of purchase request
	 * @throws InvalidInputException
	 * @throws InternalErrorException
	 * @throws InvalidCredentialsException
	 */
	public String getPurchaseStatus(Context context, String purchaseID) throws InvalidInputException,
			InternalErrorException, InvalidCredentialsException
	{
		if (mUserManager.validateStoredUser(context))
		{
			HttpClient httpClient = new DefaultHttpClient();
			CoreLibrary coreLibrary = CoreLibrary.sharedInstance();
			URL billingAPIURL = coreLibrary.getBillingAPIURL();
			
			// Check if billing API URL is configured in the library
			if (billingAPIURL == null) {
				throw new InternalErrorException("Billing API URL is not configured in the library." );
			}
			HttpPost httpPost = new HttpPost(billingAPIURL + BILLING_MY_PURCHASES_URL);

			try
			{
				StringEntity se = new StringEntity(mBillingServicesManager.createGetMyPurchaseStatusRequest(purchaseID),HTTP.UTF_8);
				String response = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);
				Logger.logDebug(LOG_TAG,"PurchaseStatus - Response: "+response);
				String purchaseStatus = mBillingServicesManager.processGetMyPurchaseStatusResponse(response);
				return purchaseStatus;
			} catch (UnsupportedEncodingException e)
			{
				throw new InternalErrorException(e);
			} catch (IOException e)
			{
				throw new InternalErrorException(e);
			} catch (XPathExpressionException e)
			{
				throw new InternalErrorException(e);
			} catch (ParserConfigurationException e)
			{
				throw new InternalErrorException(e);
			} catch (SAXException e)
			{
				throw new InternalErrorException(e);
			} 
		}
		return null;
	}
	
	public static String getPurchaseID (String transactionID) {
		// This returns "" while no mapping has ever been added, but null for an unknown ID once
		// the map exists.
		return transactionIDToPurchaseID != null ? transactionIDToPurchaseID.get(transactionID) : "";
	}
	
	public static void addTransactionID(String transactionID, String purchaseID) {
		// The map is created on the first add. A repeated transaction ID replaces the earlier
		// purchase ID.
		if (transactionIDToPurchaseID == null) {
			transactionIDToPurchaseID = new HashMap<String, String>();
		}
		transactionIDToPurchaseID.put(transactionID, purchaseID);		
	}
	
	public static void removeTransactionID(String transactionID) {
		if (transactionIDToPurchaseID != null) {
			transactionIDToPurchaseID.remove(transactionID);
		}
	}

	/**
	 * Unlike the other account calls, no stored-user check runs before the request. product must
	 * be non-null because getPassID is called on it.
	 */
	public void burnProduct(Product product) throws InvalidInputException,
	InternalErrorException
	{
		HttpClient httpClient = new DefaultHttpClient();
		CoreLibrary coreLibrary = CoreLibrary.sharedInstance();
		URL billingAPIURL = coreLibrary.getBillingAPIURL();
		
		// Check if billing API URL is configured in the library
		if (billingAPIURL == null) {
			throw new InternalErrorException("Billing API URL is not configured in the library." );
		}
		HttpPost httpPost = new HttpPost(billingAPIURL + BILLING_MY_PRODUCT_MANAGEMENT);
		
		try
		{
			StringEntity se = new StringEntity(mBillingServicesManager.createBurnPassRequest(product.getPassID()),HTTP.UTF_8);
			String response = mBillingServicesManager.prepareStringEntityAndGetResponse(httpClient, httpPost, se);
			Logger.logDebug(LOG_TAG,"BurnProduct - Response: "+response);
			mBillingServicesManager.processBurnPassResponse(response);
		} catch (UnsupportedEncodingException e)
		{
			throw new InternalErrorException(e);
		} catch (IOException e)
		{
			throw new InternalErrorException(e);
		} catch (XPathExpressionException e)
		{
			throw new InternalErrorException(e);
		}
	}
	
	/**
	 * This holds the purchase ID last resolved by processResponseURL, unless setPurchaseID
	 * replaced it.
	 */
	public static String getPurchaseID() {
		return mPurchaseID;
	}
	
	public static void setPurchaseID(String purchaseID) {
		mPurchaseID = purchaseID;
	}

	
	/**
	 * Generate unique <em>transactionID</em> used for buying certain product.
	 * Value will be current system time in microseconds.
	 * 
	 * @return transactionID
	 */
	public static String generateTransactionID ()
	{
		// Milliseconds are multiplied by 1000, so the last three digits are always zero: 1234 ms
		// gives "1234000". Two calls in the same millisecond return the same ID.
		long l = System.currentTimeMillis()*1000;
		return Long.toString(l);
	}
}
