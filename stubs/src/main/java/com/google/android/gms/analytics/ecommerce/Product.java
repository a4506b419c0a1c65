// Stand-in for Google Analytics: an ecommerce product, kept as hit fields.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    public final Map<String, String> fields = new HashMap<>();
    public Product setId(String id) { fields.put("id", id); return this; }
    public Product setQuantity(int quantity) { fields.put("qt", Integer.toString(quantity)); return this; }
    public Product setPrice(double price) { fields.put("pr", Double.toString(price)); return this; }
}
