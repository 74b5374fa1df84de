/*
 * Carries one pass, with its names, validity, prices, tax, unit counts and order time, as plain
 * fields set one at a time. It can move between Android components as a Parcel, with writeToParcel
 * and the private Parcel constructor working as a matched pair. getProductUnitsInUserReadableForm
 * turns the ISO-8601 period held in the unit field into short English text.
 */
package com.torsarix.cm.lib.core.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

public class Product implements Parcelable {
    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back. Adding, removing or
     * reordering a field must change both methods the same way, or every later value is read into
     * the wrong field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mPassID);
        parcel.writeString(mProductName);
        parcel.writeString(mProductDescription);
        parcel.writeString(mValidityStart);
        parcel.writeString(mValidityEnd);
        parcel.writeString(mType);
        parcel.writeString(mUnit);
        parcel.writeDouble(mPriceWithoutTaxes);
        parcel.writeDouble(mTaxAmount);
        parcel.writeString(mPriceCurrency);
        parcel.writeString(mTaxName);
        parcel.writeDouble(mTaxPercentage);
        // The boolean is stored as one byte, 1 for true and 0 for false.
        parcel.writeByte((byte)(mBeingBurnt?1:0));
        parcel.writeString(mUnitsAvailable);
        parcel.writeString(mUnitsRemaining);
        parcel.writeString(mValidityPeriod);
        parcel.writeString(mAssignDate);
        parcel.writeLong(mOrderTimestamp);
    }

    /**
     * Used to build a product through the setters; strings start as null and numbers as 0.
     */
    public Product(){

    }

    /**
     * Reads in exactly the order writeToParcel wrote; only CREATOR calls it.
     */
    private Product(Parcel in) {
        mPassID = in.readString();
        mProductName = in.readString();
        mProductDescription = in.readString();
        mValidityStart = in.readString();
        mValidityEnd = in.readString();
        mType = in.readString();
        mUnit = in.readString();
        mPriceWithoutTaxes = in.readDouble();
        mTaxAmount = in.readDouble();
        mPriceCurrency = in.readString();
        mTaxName = in.readString();
        mTaxPercentage = in.readDouble();
        // Any nonzero byte reads as true.
        mBeingBurnt = in.readByte() != 0;
        mUnitsAvailable = in.readString();
        mUnitsRemaining = in.readString();
        mValidityPeriod = in.readString();
        mAssignDate = in.readString();
        mOrderTimestamp = in.readLong();

    }

    /**
     * Android finds this field by the name CREATOR when unparceling, so it must stay public,
     * static and keep that name.
     */
    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        // Lets the framework make typed arrays when it unparcels several products.
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    private String mPassID;
    private String mProductName;
    private String mProductDescription;
    private String mValidityStart;
    private String mValidityEnd;
    private String mType;
    private String mUnit;
    private double mPriceWithoutTaxes;
    private double mTaxAmount;
    private String mPriceCurrency;
    private String mTaxName;
    private double mTaxPercentage;
    private boolean mBeingBurnt;
    private String mUnitsAvailable;
    private String mUnitsRemaining;
    private String mValidityPeriod;
    private String mAssignDate;
    private long mOrderTimestamp;

    public String getPassID() {
        return mPassID;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductDescription() {
        return mProductDescription;
    }

    /**
     * Returns the value stored by setValidityStart; the end date is likewise read through
     * getValidTo and stored by setValidityEnd.
     */
    public String getValidFrom() {
        return mValidityStart;
    }

    public String getValidTo() {
        return mValidityEnd;
    }

    public String getType() {
        return mType;
    }

    public String getUnit() {
        return mUnit;
    }

    public double getPriceWithoutTaxes() {
        return mPriceWithoutTaxes;
    }

    public double getTaxAmount() {
        return mTaxAmount;
    }

    public String getPriceCurrency() {
        return mPriceCurrency;
    }

    public String getTaxName() {
        return mTaxName;
    }

    public double getTaxPercentage() {
        return mTaxPercentage;
    }
    
    public boolean getBeingBurnt(){
    	return mBeingBurnt;
    }

    public String getUnitsRemaining() {
        return mUnitsRemaining;
    }

    public String getUnitsAvailable() {
        return mUnitsAvailable;
    }

    public String getValidityPeriod() {
        return mValidityPeriod;
    }

    public String getAssignDate() {
        return mAssignDate;
    }
    
    /**
     * Parses the unit field with the ISO standard period format and prints only days, hours and
     * minutes, singular for 1 and plural above, separated by single spaces. Example: "P1DT2H30M"
     * gives "1 Day 2 Hours 30 Minutes" and "PT1M" gives "1 Minute". Weeks, months, years and
     * seconds are dropped, so "P1W" gives an empty string. Text that is not a valid period makes
     * parsePeriod throw IllegalArgumentException.
     */
    public String getProductUnitsInUserReadableForm() {
    	final String units = getUnit();
    	final PeriodFormatter formatter = ISOPeriodFormat.standard();
		final Period period = formatter.parsePeriod(units);
		// Records whether a part has been written yet, so that a space goes before every part
		// except the first.
		boolean isFirst = true;
		final StringBuilder nameStringBuilder = new StringBuilder();						
		if(period.getDays() > 0) {
			isFirst = false;
			nameStringBuilder.append(period.getDays());
			nameStringBuilder.append(period.getDays() > 1 ? " Days" : " Day");
		}
		if(period.getHours() > 0) {
			if(!isFirst) {
				nameStringBuilder.append(" ");
			}
			isFirst = false;
			nameStringBuilder.append(period.getHours());
			nameStringBuilder.append(period.getHours() > 1 ? " Hours" : " Hour");
		}
		// Minutes are the last part, so isFirst does not need updating here.
		if(period.getMinutes() > 0) {
			if(!isFirst) {
				nameStringBuilder.append(" ");
			}
			nameStringBuilder.append(period.getMinutes());
			nameStringBuilder.append(period.getMinutes() > 1 ? " Minutes" : " Minute");
		}
		return nameStringBuilder.toString();
    }
    
    public long getOrderTimestamp() {
        return mOrderTimestamp;
    }
    
    public void setPassID(String passID) {
        this.mPassID = passID;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }

    public void setProductDescription(String productDescription) {
        this.mProductDescription = productDescription;
    }

    public void setValidityStart(String validFrom) {
        this.mValidityStart = validFrom;
    }

    public void setValidityEnd(String validTo) {
        this.mValidityEnd = validTo;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setUnit(String unit) {
        this.mUnit = unit;
    }

    public void setPriceWithoutTaxes(double priceWithoutTaxes){
        this.mPriceWithoutTaxes = priceWithoutTaxes;
    }

    public void setTaxAmount(double taxAmount){
        this.mTaxAmount = taxAmount;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.mPriceCurrency = priceCurrency;
    }

    public void setTaxName(String taxName) {
        this.mTaxName = taxName;
    }

    public void setTaxPercentage(double taxPercentage) {
        this.mTaxPercentage = taxPercentage;
    }

    public void setBeingBurnt(boolean beingBurnt) {
        this.mBeingBurnt = beingBurnt;
    }

    public void setUnitsAvailable(String unitsAvailable) {
        this.mUnitsAvailable = unitsAvailable;
    }

    public void setUnitsRemaining(String unitsRemaining) {
        this.mUnitsRemaining = unitsRemaining;
    }

    public void setValidityPeriod(String validityPeriod) {
        this.mValidityPeriod = validityPeriod;
    }

    public void setAssignDate(String assignDate) {
        this.mAssignDate = assignDate;
    }

    public void setOrderTimestamp(long orderTimestamp) {
        this.mOrderTimestamp = orderTimestamp;
    }

    /**
     * Lists every field; strings appear in single quotes, except the two unit counts, which are
     * printed bare like the numbers.
     */
    @Override
    public String toString() {
        return "Product{" +
                "mPassID='" + mPassID + '\'' +
                ", mProductName='" + mProductName + '\'' +
                ", mProductDescription='" + mProductDescription + '\'' +
                ", mValidityStart='" + mValidityStart + '\'' +
                ", mValidityEnd='" + mValidityEnd + '\'' +
                ", mType='" + mType + '\'' +
                ", mUnit='" + mUnit + '\'' +
                ", mPriceWithoutTaxes=" + mPriceWithoutTaxes +
                ", mTaxAmount=" + mTaxAmount +
                ", mPriceCurrency='" + mPriceCurrency + '\'' +
                ", mTaxName='" + mTaxName + '\'' +
                ", mTaxPercentage=" + mTaxPercentage +
                ", mBeingBurnt=" + mBeingBurnt +
                ", mUnitsAvailable=" + mUnitsAvailable +
                ", mUnitsRemaining=" + mUnitsRemaining +
                ", mValidityPeriod='" + mValidityPeriod + '\'' +
                ", mAssignDate='" + mAssignDate + '\'' +
                ", mOrderTimestamp=" + mOrderTimestamp +
                '}';
    }
}
