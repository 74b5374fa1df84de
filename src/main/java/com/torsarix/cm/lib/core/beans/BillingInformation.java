/*
 * Pairs a product list with a set of payment strings, storing and returning the very collections
 * passed in, so callers share them.
 */
package com.torsarix.cm.lib.core.beans;

import java.util.HashSet;
import java.util.List;

public class BillingInformation {
    private List<Product> mProducts;
    private HashSet<String> mPayments;

    public BillingInformation(final List<Product> products,final HashSet<String> payments){
        mProducts=products;
        mPayments=payments;
    }

    public List<Product> getProducts(){
        return mProducts;
    }

    public HashSet<String> getPayments() {
        return mPayments;
    }
}
