// Stand-in for Google Analytics: an ecommerce action (e.g. "purchase"), kept as hit fields.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    public final Map<String, String> fields = new HashMap<>();
    public ProductAction(String action) { fields.put("&pa", action); }
    public ProductAction setTransactionId(String id) { fields.put("&ti", id); return this; }
    public ProductAction setTransactionRevenue(double revenue) { fields.put("&tr", Double.toString(revenue)); return this; }
}
