// Replacement for Google Places: a search suggestion; the given style marks the query words in its texts.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import java.util.List;
import java.util.Locale;

public final class AutocompletePrediction {
    private final String placeId, primary, secondary;
    private final List<String> words;

    public AutocompletePrediction(String placeId, String primary, String secondary, List<String> words) {
        this.placeId = placeId; this.primary = primary; this.secondary = secondary; this.words = words;
    }

    public String getPlaceId() { return placeId; }
    public SpannableString getPrimaryText(CharacterStyle style) { return marked(primary, style); }
    public SpannableString getSecondaryText(CharacterStyle style) { return marked(secondary, style); }

    private SpannableString marked(String text, CharacterStyle style) {
        SpannableString s = new SpannableString(text);
        if (style == null) return s;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : words) {
            // Only the first occurrence of each query word is marked, found by plain substring
            // search in this stub; Google Places marks the matched ranges its service returns.
            int i = lower.indexOf(w);
            if (i >= 0) s.setSpan(CharacterStyle.wrap(style), i, i + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }
}
