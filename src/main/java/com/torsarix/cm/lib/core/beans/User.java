/*
 * Models a user account as a mutable bean with identifiers, a status, validity dates, a
 * communications flag and one billing-details object, plus lists of the nested value types for
 * contacts, credentials, payment details, tax identifiers and account attributes. User declares no
 * constructor, so each reference field starts null and mAcceptCommunications starts false until a
 * setter runs. Getters return the stored list and Date objects themselves, and setters keep the
 * reference passed in, so the caller and the User share those objects. None of the setters check
 * their input.
 */
package com.torsarix.cm.lib.core.beans;

import java.util.Date;
import java.util.List;

public class User {
	private String mUuid;
	private String mExternalID;
	private String mAccountStatus;
	/**
	 * Stays null, not empty, until setAccountAttributes is called, so readers must check for null
	 * before iterating; the other list fields behave the same way.
	 */
	private List<AccountAttribute> mAccountAttributes;
	private BillingDetails mBillingDetails;
	private List<Contact> mContacts;
	private List<Credential> mCredentials;
	private List<PaymentDetail> mPaymentDetails;
	private List<TaxIdentifier> mTaxIdentifiers;
	/**
	 * mValidFrom and mValidTo are never compared here, so a range whose end lies before its start
	 * is stored as given.
	 */
	private Date mValidFrom;
	private Date mValidTo;
	/**
	 * A primitive, so unlike the other fields it has no unset state and reads false by default.
	 */
	private boolean mAcceptCommunications;
	
	public String getUuid() {
		return mUuid;
	}
	public void setUuid(String _uuid) {
		this.mUuid = _uuid;
	}
	public String getExternalID() {
		return mExternalID;
	}
	public void setExternalID(String _externalID) {
		this.mExternalID = _externalID;
	}
	public String getAccountStatus() {
		return mAccountStatus;
	}
	public void setAccountStatus(String _accountStatus) {
		this.mAccountStatus = _accountStatus;
	}
	/**
	 * Returns the held list itself, so adding or removing entries through it changes this User's
	 * data directly.
	 */
	public List<AccountAttribute> getAccountAttributes() {
		return mAccountAttributes;
	}
	public void setAccountAttributes(
			List<AccountAttribute> accountAttributes) {
		this.mAccountAttributes = accountAttributes;
	}
	public BillingDetails getBillingDetails() {
		return mBillingDetails;
	}
	public void setBillingDetails(BillingDetails _billingDetails) {
		this.mBillingDetails = _billingDetails;
	}
	public List<Contact> getContacts() {
		return mContacts;
	}
	public void setContacts(List<Contact> _contacts) {
		this.mContacts = _contacts;
	}
	public List<Credential> getCredentials() {
		return mCredentials;
	}
	public void setCredentials(List<Credential> _credentials) {
		this.mCredentials = _credentials;
	}
	public List<PaymentDetail> getPaymentDetails() {
		return mPaymentDetails;
	}
	
	public void setPaymentDetails(List<PaymentDetail> _paymentDetails) {
		this.mPaymentDetails = _paymentDetails;
	}
	
	public List<TaxIdentifier> getTaxIdentifiers() {
		return mTaxIdentifiers;
	}
	public void setTaxIdentifiers(List<TaxIdentifier> _taxIdentifiers) {
		this.mTaxIdentifiers = _taxIdentifiers;
	}
	/**
	 * Date is mutable, so changing the returned object changes the stored validity start as well.
	 */
	public Date getValidFrom() {
		return mValidFrom;
	}
	public void setValidFrom(Date _validFrom) {
		this.mValidFrom = _validFrom;
	}
	public Date getValidTo() {
		return mValidTo;
	}
	public void setValidTo(Date _validTo) {
		this.mValidTo = _validTo;
	}
	public boolean isAcceptCommunications() {
		return mAcceptCommunications;
	}
	public void setAcceptCommunications(boolean _acceptCommunications) {
		this.mAcceptCommunications = _acceptCommunications;
	}
	
	/**
	 * Contact has only the implicit no-argument constructor and is filled field by field through
	 * setters; every field is a String, including country ID, language and time zone, with no
	 * format checks.
	 */
	public static class Contact{
		
		private String mAddressLine1;
		private String mAddressLine2;
		private String mAddressLine3;
		private String mCity;
		private String mContactID;
		private String mContactTypeName;
		private String mCountryID;
		private String mEmail;
		private String mFax;
		private String mFullName;
		private String mLanguage;
		private String mPhone1;
		private String mPhone2;
		private String mPostalCode;
		private String mTimeZone;
		private String mTitle;
		
		public String getContactID() {
			return mContactID;
		}
		public void setContactID(String _contactID) {
			this.mContactID = _contactID;
		}
		public String getAddressLine1() {
			return mAddressLine1;
		}
		public void setAddressLine1(String _addressLine1) {
			this.mAddressLine1 = _addressLine1;
		}
		public String getAddressLine2() {
			return mAddressLine2;
		}
		public void setAddressLine2(String _addressLine2) {
			this.mAddressLine2 = _addressLine2;
		}
		public String getAddressLine3() {
			return mAddressLine3;
		}
		public void setAddressLine3(String _addressLine3) {
			this.mAddressLine3 = _addressLine3;
		}
		public String getCity() {
			return mCity;
		}
		public void setCity(String _city) {
			this.mCity = _city;
		}
		public String getContactTypeName() {
			return mContactTypeName;
		}
		public void setContactTypeName(String _contactTypeName) {
			this.mContactTypeName = _contactTypeName;
		}
		public String getCountryID() {
			return mCountryID;
		}
		public void setCountryID(String _countryID) {
			this.mCountryID = _countryID;
		}
		public String getEmail() {
			return mEmail;
		}
		public void setEmail(String _email) {
			this.mEmail = _email;
		}
		public String getFax() {
			return mFax;
		}
		public void setFax(String _fax) {
			this.mFax = _fax;
		}
		public String getFullName() {
			return mFullName;
		}
		public void setFullName(String _fullName) {
			this.mFullName = _fullName;
		}
		public String getLanguage() {
			return mLanguage;
		}
		public void setLanguage(String _language) {
			this.mLanguage = _language;
		}
		public String getPhone1() {
			return mPhone1;
		}
		public void setPhone1(String _phone1) {
			this.mPhone1 = _phone1;
		}
		public String getPhone2() {
			return mPhone2;
		}
		public void setPhone2(String _phone2) {
			this.mPhone2 = _phone2;
		}
		public String getPostalCode() {
			return mPostalCode;
		}
		public void setPostalCode(String _postalCode) {
			this.mPostalCode = _postalCode;
		}
		public String getTimeZone() {
			return mTimeZone;
		}
		public void setTimeZone(String _timeZone) {
			this.mTimeZone = _timeZone;
		}
		public String getTitle() {
			return mTitle;
		}
		public void setTitle(String _title) {
			this.mTitle = _title;
		}
	}

	/**
	 * Declaring this three-argument constructor removes the implicit no-argument one, so a
	 * BillingDetails can only be created with currency, profile name and cycle name given in that
	 * order; each may still be replaced later through its setter.
	 */
	public static class BillingDetails{
		private String mCurrency;
		private String mProfileName;
		private String mRsCycleName;
		
		public BillingDetails(String currency, String profileName, String rsCycleName){
			mCurrency = currency;
			mProfileName = profileName;
			mRsCycleName = rsCycleName;
		}
		
		public String getCurrency() {
			return mCurrency;
		}
		public void setCurrency(String _currency) {
			this.mCurrency = _currency;
		}
		public String getProfileName() {
			return mProfileName;
		}
		public void setProfileName(String _profileName) {
			this.mProfileName = _profileName;
		}
		public String getRsCycleName() {
			return mRsCycleName;
		}
		public void setRsCycleName(String _rsCycleName) {
			this.mRsCycleName = _rsCycleName;
		}
	}
	
	/**
	 * Keeps the password as a plain String beside the user name and type; getPassword returns it
	 * exactly as stored.
	 */
	public static class Credential{
		private String mPassword;
		private String mType;
		private String mUserName;
		
		public String getPassword() {
			return mPassword;
		}
		public void setPassword(String _password) {
			this.mPassword = _password;
		}
		public String getType() {
			return mType;
		}
		public void setType(String _type) {
			this.mType = _type;
		}
		public String getUserName() {
			return mUserName;
		}
		public void setUserName(String _userName) {
			this.mUserName = _userName;
		}
	}
	
	/**
	 * mDefaultPayment starts false, so a new PaymentDetail is not marked default until
	 * setDefaultPayment(true) is called; nothing here limits a User's list to a single default
	 * entry.
	 */
	public static class PaymentDetail{
		private String mComments;
		private boolean mDefaultPayment;
		private String mPaymentSystemName;
		private String mValue;
		
		
		public String getComments() {
			return mComments;
		}
		public void setComments(String _comments) {
			this.mComments = _comments;
		}
		public String getPaymentSystemName() {
			return mPaymentSystemName;
		}
		public void setPaymentSystemName(String _paymentSystemName) {
			this.mPaymentSystemName = _paymentSystemName;
		}
		public String getValue() {
			return mValue;
		}
		public void setValue(String _value) {
			this.mValue = _value;
		}
		public boolean isDefaultPayment() {
			return mDefaultPayment;
		}
		public void setDefaultPayment(boolean _defaultPayment) {
			this.mDefaultPayment = _defaultPayment;
		}
	}
	
	/**
	 * Pairs a tax number with the name of its type; both are plain strings that start null.
	 */
	public static class TaxIdentifier{
		private String mTaxNumber;
		private String mTaxNumberTypeName;
		public String getTaxNumber() {
			return mTaxNumber;
		}
		public void setTaxNumber(String _taxNumber) {
			this.mTaxNumber = _taxNumber;
		}
		public String getTaxNumberTypeName() {
			return mTaxNumberTypeName;
		}
		public void setTaxNumberTypeName(String _taxNumberTypeName) {
			this.mTaxNumberTypeName = _taxNumberTypeName;
		}
	}
	
	/**
	 * A name-value pair set once in the constructor; with no setters the pair cannot be changed
	 * afterwards, though the fields are not declared final.
	 */
	public static class AccountAttribute{
		private String mName;
		private String mValue;
		
		public AccountAttribute(String name, String value){
			mName = name;
			mValue = value;
		}
		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}
		
	}
}
