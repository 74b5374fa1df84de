/*
 * Holds the data of one purchase as three plain strings: a payment URL, a purchase ID and an
 * optional transaction ID, each with a getter and a setter that store values without checks.
 */
package com.torsarix.cm.lib.core.beans;

public class PurchaseOrder {

	private String mPaymentURL;
	private String mPurchaseID;
	private String mTransactionID;
	
	/**
	 * The two-argument form leaves the transaction ID null until setTransactionID is called, or
	 * the three-argument constructor is used instead.
	 */
	public PurchaseOrder(String paymentURL, String purchaseID){
		mPaymentURL = paymentURL;
		mPurchaseID = purchaseID;
	}
	
	public PurchaseOrder(String paymentURL, String purchaseID, String transactionID){
		mPaymentURL = paymentURL;
		mPurchaseID = purchaseID;
		mTransactionID = transactionID;
	}
	public String getPaymentURL() {
		return mPaymentURL;
	}
	public void setPaymentURL(String paymentURL) {
		this.mPaymentURL = paymentURL;
	}
	public String getPurchaseID() {
		return mPurchaseID;
	}
	public void setPurchaseID(String purchaseID) {
		this.mPurchaseID = purchaseID;
	}

	public String getTransactionID() {
		return mTransactionID;
	}

	public void setTransactionID(String _transactionID) {
		this.mTransactionID = _transactionID;
	}
}
