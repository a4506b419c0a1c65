// Stand-in for Facebook login: sign-in is unavailable; a login attempt tells the latest registered callback onError.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new LinkedHashMap<>();

    public static LoginManager getInstance() { return instance; }

    public synchronized void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbacks.remove(manager);
        callbacks.put(manager, callback);
    }

    public synchronized void unregisterCallback(CallbackManager manager) { callbacks.remove(manager); }

    /**
     * Unlike Facebook's LoginManager, which opens its login screen, this stub only posts onError
     * to the last registered callback.
     */
    public synchronized void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        List<FacebookCallback<LoginResult>> all = new ArrayList<>(callbacks.values());
        if (all.isEmpty()) return;
        FacebookCallback<LoginResult> latest = all.get(all.size() - 1);
        new Handler(Looper.getMainLooper()).post(() -> latest.onError(new FacebookException("Facebook sign-in is unavailable")));
    }
}
