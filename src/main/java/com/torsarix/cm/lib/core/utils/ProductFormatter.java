/*
 * Turns a Product into display text. Its unit string is parsed as an ISO-8601 period with
 * Joda-Time and becomes day, hour and minute parts from string resources. The chosen style then
 * decides whether a short buy date or a remaining-time phrase follows in parentheses. The Context
 * supplies the resources, and setProductFormatterStyle can change the style between calls.
 */
package com.torsarix.cm.lib.core.utils;

import android.content.Context;

import com.torsarix.cm.lib.R;
import com.torsarix.cm.lib.core.beans.Product;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Creates textual presentation of the product
 *
 */
public class ProductFormatter {

    private Context mContext;
    /**
     * Read on each productToString call, so a style set through the setter applies from the next
     * call on.
     */
    private ProductFormatterStyle mProductFormatterStyle;

    public ProductFormatter(Context context, ProductFormatterStyle productFormatterStyle) {
        mProductFormatterStyle = productFormatterStyle;
        mContext = context;
    }

    public ProductFormatterStyle getProductFormatterStyle() {
        return mProductFormatterStyle;
    }

    public void setProductFormatterStyle(ProductFormatterStyle productFormatterStyle) {
        mProductFormatterStyle = productFormatterStyle;
    }

    /**
     * A null product gives "". The style must not be null, because a switch on a null enum throws
     * NullPointerException. LONG adds the buy date of a pass to the SHORT text.
     */
    public String productToString(Product product) {
        String productString = "";

        if (product != null) {
            switch (mProductFormatterStyle) {
                case PRODUCT_FORMATTER_STYLE_SHORT:
                    productString = getProductUnitsInUserReadableForm(product.getUnit());
                    break;

                case PRODUCT_FORMATTER_STYLE_LONG:
                    // Gives the period text, then the short date in parentheses; a null or
                    // unparseable assign date leaves empty parentheses.
                    String shortNameBuyDate = getProductUnitsInUserReadableForm(product.getUnit());
                    productString = String.format("%s (%s)", shortNameBuyDate, getBuyDate(product.getAssignDate()));
                    break;

                case PRODUCT_FORMATTER_STYLE_LONG_WITH_REMAINING_TIME:
                    String shortNameRemainingTime = getProductUnitsInUserReadableForm(product.getUnit());
                    // Units remaining goes through the same period formatting and is then wrapped
                    // by the time_remaining resource format.
                    String remainingTimeInUserReadableForm = getRemainingTimeInUserReadableForm(product.getUnitsRemaining());
                    productString = String.format("%s (%s)", shortNameRemainingTime, remainingTimeInUserReadableForm);
                    break;

                default:
                    break;

            }
        }

        return productString;
    }

    private String getRemainingTimeInUserReadableForm(String unitsRemaining) {
        return String.format(mContext.getString(R.string.time_remaining), getTimeInUserReadableForm(unitsRemaining));
    }

    private String getBuyDate(String assignDate) {
        String result;
        if (assignDate == null) {
            result = "";
        } else {
            // Only the date part of the parsed value is shown, in the default locale's SHORT date
            // style.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            try {
                Date buyDate = dateFormatter.parse(assignDate);
                result = DateFormat.getDateInstance(DateFormat.SHORT).format(buyDate);
            } catch (ParseException e) {
                // The parse failure is logged through DLog.e, which logs even with debug logs off,
                // and the date becomes empty.
                DLog.e("Exception", "Exception", e);
                result = "";
            }
        }

        return result;
    }

    private String getProductUnitsInUserReadableForm(String units) {
        return getTimeInUserReadableForm(units);
    }

    private String getTimeInUserReadableForm(String time) {
        String result;
        if (time == null) {
            result = "";
        } else {
            boolean isFirst = true;
            PeriodFormatter formatter = ISOPeriodFormat.standard();
            // parsePeriod throws IllegalArgumentException for text that is not an ISO period such
            // as "P1DT2H30M"; nothing here catches it, so it reaches the caller of
            // productToString.
            Period period = formatter.parsePeriod(time);

            StringBuilder nameStringBuilder = new StringBuilder();

            // Only days, hours and minutes are shown, so "PT45S" gives an empty string, and so
            // does "P1W", because weeks are kept in their own field.
            if (period.getDays() > 0) {

                // A count above one picks the plural resource and exactly one the singular; each
                // format gets the count as its argument.
                if (period.getDays() > 1) {
                    nameStringBuilder.append(String.format(mContext.getString(R.string.days_string), period.getDays()));
                } else {
                    nameStringBuilder.append(String.format(mContext.getString(R.string.day_string), period.getDays()));
                }

                isFirst = false;
            }

            // isFirst puts a space before a part only after an earlier part was written, so
            // "PT1H5M" gives the hour text, a space, then the minutes text.
            if (period.getHours() > 0) {
                if (!isFirst) {
                    nameStringBuilder.append(" ");
                }

                if (period.getHours() > 1) {
                    nameStringBuilder.append(String.format(mContext.getString(R.string.hours_string), period.getHours()));
                } else {
                    nameStringBuilder.append(String.format(mContext.getString(R.string.hour_string), period.getHours()));
                }

                isFirst = false;
            }

            if (period.getMinutes() > 0) {
                if (!isFirst) {
                    nameStringBuilder.append(" ");
                }

                if (period.getMinutes() > 1) {
                    nameStringBuilder.append(String.format(mContext.getString(R.string.minutes_string), period.getMinutes()));
                } else {
                    nameStringBuilder.append(String.format(mContext.getString(R.string.minute_string), period.getMinutes()));
                }

            }

            result = nameStringBuilder.toString();
        }

        return result;
    }

    public enum ProductFormatterStyle {
        PRODUCT_FORMATTER_STYLE_SHORT,
        PRODUCT_FORMATTER_STYLE_LONG,
        PRODUCT_FORMATTER_STYLE_LONG_WITH_REMAINING_TIME
    }
}
