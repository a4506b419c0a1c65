// Stand-in for Google Analytics: builds the hit field map (Measurement Protocol names) for Tracker.send.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Covers only screen views and events with custom dimensions, products and one product action; the
 * real library's public set method, non-interaction flag, impressions and promotions are absent,
 * and put here is package-private.
 */
public class HitBuilders {
    @SuppressWarnings("unchecked")
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> fields = new HashMap<>();
        private final List<Product> products = new ArrayList<>();
        private ProductAction action;

        HitBuilder(String type) { fields.put("&t", type); }
        T put(String key, String value) { fields.put(key, value); return (T) this; }
        public T setCustomDimension(int index, String dimension) { return put("&cd" + index, dimension); }
        public T addProduct(Product product) { products.add(product); return (T) this; }
        public T setProductAction(ProductAction action) { this.action = action; return (T) this; }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(fields);
            for (int i = 0; i < products.size(); i++)
                for (Map.Entry<String, String> e : products.get(i).fields.entrySet()) hit.put("&pr" + (i + 1) + e.getKey(), e.getValue());
            if (action != null) hit.putAll(action.fields);
            return hit;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() { super("screenview"); }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { super("event"); }
        public EventBuilder setCategory(String category) { return put("&ec", category); }
        public EventBuilder setAction(String action) { return put("&ea", action); }
        public EventBuilder setLabel(String label) { return put("&el", label); }
        public EventBuilder setValue(long value) { return put("&ev", Long.toString(value)); }
    }
}
