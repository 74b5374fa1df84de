/*
 * Holds a pass product's name, duration code, VAT-inclusive and exclusive prices, consumed and
 * remaining amounts, and last usage as epoch milliseconds. It is Parcelable, writing and reading
 * its fields in one fixed order. Three marketing-name methods turn the duration code into
 * localized text and add a plural "s" based on the remaining or consumed amount.
 */
package com.torsarix.wifi.payments;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torsarix.wifi.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Product implements Parcelable {

    public static final String PAYMENT_PAYPAL = "Paypal";
    public static final String PAYMENT_GOOGLE_PLAY = "GooglePlay";
    public static final String PAYMENT_CREDIT_CARD = "RBS";

    private String name;
    /**
     * Duration code; "h" stands for hours, "d" for days and "i" for minutes.
     */
    private String duration;
    /**
     * Example "EUR".
     */
    private String currency;
    /**
     * Before VAT price.
     */
    private double amountBeforeTaxes;
    /**
     * Price after VAT.
     */
    private double amountAfterTaxes;
    /**
     * VAT, the the difference between amountAfterTaxes and amountBeforeTaxes.
     */
    private double taxes;
    /**
     * Percentage from the amountBeforeTaxes which represent VAT.
     */
    private String tax;
    /**
     * getMarketingNameForBurnScreen adds this to amountLeft, and also prints amountLeft beside the
     * hour or day unit.
     */
    private double amountConsumed;
    private double amountLeft;
    /**
     * Holds epoch milliseconds and stays 0 until setLastUsage runs, since the public constructor
     * sets nothing.
     */
    private long lastUsage;

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here must match Product(Parcel) exactly, because a Parcel is read back by
        // position. A new field must go in the same place in both.
        parcel.writeString(name);
        parcel.writeString(duration);
        parcel.writeString(currency);
        parcel.writeDouble(amountBeforeTaxes);
        parcel.writeDouble(amountAfterTaxes);
        parcel.writeDouble(taxes);
        parcel.writeString(tax);
        parcel.writeDouble(amountConsumed);
        parcel.writeDouble(amountLeft);
        parcel.writeLong(lastUsage);
    }

    /**
     * The Parcelable contract needs this to rebuild instances, and it delegates to the private
     * Parcel constructor.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    public Product() {

    }

    private Product(Parcel in) {
        name = in.readString();
        duration = in.readString();
        currency = in.readString();
        amountBeforeTaxes = in.readDouble();
        amountAfterTaxes = in.readDouble();
        taxes = in.readDouble();
        tax = in.readString();
        amountConsumed = in.readDouble();
        amountLeft = in.readDouble();
        lastUsage = in.readLong();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAmountBeforeTaxes() {
        return amountBeforeTaxes;
    }

    public void setAmountBeforeTaxes(double amountBeforeTaxes) {
        this.amountBeforeTaxes = amountBeforeTaxes;
    }

    public double getAmountAfterTaxes() {
        return amountAfterTaxes;
    }

    public void setAmountAfterTaxes(double amountAfterTaxes) {
        this.amountAfterTaxes = amountAfterTaxes;
    }

    public double getTaxes() {
        return taxes;
    }

    public void setTaxes(double taxes) {
        this.taxes = taxes;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public double getAmountConsumed() {
        return amountConsumed;
    }

    public void setAmountConsumed(double amountConsumed) {
        this.amountConsumed = amountConsumed;
    }

    public double getAmountLeft() {
        return amountLeft;
    }

    public void setAmountLeft(double amountLeft) {
        this.amountLeft = amountLeft;
    }

    public Date getLastUsage() {
        // Each call returns a fresh Date, so callers cannot alter the stored time through it.
        return new Date(lastUsage);
    }

    public void setLastUsage(Date lastUsage) {
        // lastUsage must be non-null, and only its millisecond value is kept.
        this.lastUsage = lastUsage.getTime();
    }

    @Override
    public String toString() {
        return "Product{" +
                "name='" + name + '\'' +
                ", duration='" + duration + '\'' +
                ", currency='" + currency + '\'' +
                ", amountBeforeTaxes=" + amountBeforeTaxes +
                ", amountAfterTaxes=" + amountAfterTaxes +
                ", taxes=" + taxes +
                ", tax='" + tax + '\'' +
                ", amountConsumed=" + amountConsumed +
                ", amountLeft=" + amountLeft +
                ", lastUsage=" + lastUsage +
                '}';
    }

    /**
     * duration must be non-null. For example, "24h" with hour string "hour", amountLeft 2 and
     * amountConsumed 1 gives "24 hours Pass (2.0 hours left)". With amountConsumed 0 it gives just
     * "24 hours Pass".
     */
    public String getMarketingNameForBurnScreen(Context ctx) {
        String productName = getDuration();
        String unit = "";
        if (productName.contains("h")) {
            productName = productName.replace("h", " " + ctx.getString(R.string.hour));
            // unit is set only for hours and days, and feeds the "left" suffix below.
            unit = "hour";
        }

        if (productName.contains("d")) {
            productName = productName.replace("d", " " + ctx.getString(R.string.day));
            unit = "day";
        }

        if (productName.contains("i")) {
            productName = productName.replace("i", " " + ctx.getString(R.string.minute));
        }

        // The total equals amountLeft when nothing has been consumed, which selects the shorter
        // form.
        double productDuration = getAmountLeft() + getAmountConsumed();

        if (productDuration == getAmountLeft()) {
            // The plural "s" appears only above 1, so a total of exactly 1 stays singular.
            return String.format("%s%s Pass", productName, productDuration > 1 ? "s" : "");
        } else {
            return String.format("%s%s Pass (%s %s%s left)", productName, productDuration > 1 ? "s" : "",
                    getAmountLeft(), unit, getAmountLeft() > 1 ? "s" : "");
        }
    }

    public String getMarketingNameForUsedProductsScreen(Context ctx) {
        String productName = getProductName(ctx);
        // Formats as day/month/year in the default locale and time zone.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String lastUsage = df.format(this.getLastUsage());

        // The plural comes from amountConsumed. For example, "2d" with day string "day" and 3
        // consumed gives "2 days Pass", then three spaces and the date.
        return String.format("%s%s Pass   %s", productName, getAmountConsumed() > 1 ? "s" : "", lastUsage);
    }

    public String getMarketingNameForCurrentProductsScreen(Context ctx) {
        String productName = getProductName(ctx);
        // The plural comes from amountLeft here, so exactly 1 left keeps "1 day Pass".
        return String.format("%s%s Pass", productName, getAmountLeft() > 1 ? "s" : "");
    }

    /**
     * Replaces h, d and i with a space plus the localized hour, day or minute string, in that
     * order, on the already-replaced text. For example, "30i" becomes "30 " followed by the minute
     * string.
     */
    private String getProductName(Context ctx) {
        String productName = getDuration();
        if (productName.contains("h")) {
            productName = productName.replace("h", " " + ctx.getString(R.string.hour));
        }

        if (productName.contains("d")) {
            productName = productName.replace("d", " " + ctx.getString(R.string.day));
        }

        if (productName.contains("i")) {
            productName = productName.replace("i", " " + ctx.getString(R.string.minute));
        }
        return productName;
    }

}
