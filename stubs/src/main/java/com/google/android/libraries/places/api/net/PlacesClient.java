// Replacement for Google Places: answers searches and place details from the place list shipped in places.json.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete class here that answers from the bundled places.json with no network; in Google
 * Places, PlacesClient is an interface obtained from Places.createClient.
 */
public class PlacesClient {
    private static final int MAX_PREDICTIONS = 5;
    private static JSONArray places;

    private static synchronized JSONArray places() throws IOException, JSONException {
        if (places == null) {
            try (InputStream in = PlacesClient.class.getClassLoader().getResourceAsStream("places.json")) {
                if (in == null) throw new IOException("places.json is missing");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                places = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return places;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        return words;
    }

    // Every query word must start a word of the name or address; places matching more words by name come first.
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        try {
            List<String> query = words(request.getQuery() == null ? "" : request.getQuery());
            List<AutocompletePrediction> found = new ArrayList<>();
            List<Integer> scores = new ArrayList<>();
            JSONArray all = places();
            for (int i = 0; i < all.length() && !query.isEmpty(); i++) {
                JSONObject p = all.getJSONObject(i);
                List<String> name = words(p.getString("name")), address = words(p.getString("address"));
                int score = 0;
                boolean match = true;
                for (String q : query) {
                    boolean inName = startsAny(name, q);
                    if (inName) score++;
                    match &= inName || startsAny(address, q);
                }
                if (!match) continue;
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) at++;
                scores.add(at, score);
                found.add(at, new AutocompletePrediction(p.getString("id"), p.getString("name"), p.getString("address"), query));
            }
            // Returns an already completed Task, so listeners run without a server round trip; the
            // real client completes its Task after calling the service.
            return Tasks.forResult(new FindAutocompletePredictionsResponse(new ArrayList<>(found.subList(0, Math.min(MAX_PREDICTIONS, found.size())))));
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static boolean startsAny(List<String> words, String prefix) {
        for (String w : words) if (w.startsWith(prefix)) return true;
        return false;
    }

    /**
     * The session token is ignored in this stub; Google Places uses it to group a session's
     * requests for billing.
     */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        try {
            JSONArray all = places();
            List<Place.Field> fields = request.getPlaceFields();
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                if (!p.getString("id").equals(request.getPlaceId())) continue;
                JSONArray sw = p.getJSONArray("sw"), ne = p.getJSONArray("ne");
                return Tasks.forResult(new FetchPlaceResponse(new Place(
                        fields.contains(Place.Field.ID) ? p.getString("id") : null,
                        fields.contains(Place.Field.LAT_LNG) ? new LatLng(p.getDouble("lat"), p.getDouble("lng")) : null,
                        fields.contains(Place.Field.VIEWPORT) ? new LatLngBounds(new LatLng(sw.getDouble(0), sw.getDouble(1)), new LatLng(ne.getDouble(0), ne.getDouble(1))) : null)));
            }
            // An unknown id fails the Task with IllegalArgumentException here, where the real
            // service fails it with an ApiException.
            return Tasks.forException(new IllegalArgumentException("No place with id " + request.getPlaceId()));
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }
}
