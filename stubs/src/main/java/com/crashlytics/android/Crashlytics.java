// Stand-in for Fabric Crashlytics: keeps logged messages in a public list; sends nothing.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics {
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    public static void log(String message) { logs.add(message); }
}
