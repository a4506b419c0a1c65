// Stand-in for Firebase Crashlytics: keeps the user id, recorded exceptions and logs in public fields; sends nothing.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    public volatile String userId;
    public final List<Throwable> recorded = Collections.synchronizedList(new ArrayList<>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() { return instance; }
    /**
     * Stores the throwable in memory only; Crashlytics uploads recorded non-fatals to its service.
     */
    public void recordException(Throwable throwable) { recorded.add(throwable); }
    public void log(String message) { logs.add(message); }
    public void setUserId(String id) { userId = id; }
}
