/*
 * Holds the signed-in token-and-user pair, loaded from the serializer at construction, and hands
 * its bearer and refresh tokens to the CairnAPI2 client, which reports refreshed tokens back
 * through onUpdatedTokens. Login, account creation, password change and email change all enqueue a
 * call whose TokenAndUserCallback feeds a successful body into setAndSaveTokenAndUser. That method
 * validates the state, updates crash and analytics IDs and the debug flag, persists the pair,
 * refreshes the profile photo and notifies the trip manager. Callers get a handler back; clearing
 * its callback stops delivery of the result. Logout discards the active track before resetting the
 * user and the local preferences.
 */
package com.cyvodor.cairn

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import com.cyvodor.cairn.api2.CairnAPI2
import com.cyvodor.cairn.api2.SetPremiumRequest
import com.cyvodor.cairn.api2.TokenAndUser
import com.cyvodor.cairn.api2.TokenStore
import com.cyvodor.cairn.api2.withCallback
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.util.SafeCallback
import com.cyvodor.cairn.util.UserStateValidator
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.objectPref
import com.google.android.gms.analytics.Tracker
import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.google.gson.Gson

import java.io.ByteArrayOutputStream

import kotlin.math.min
import kotlin.math.roundToInt

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps track of the app's logged-in user and tokens.
 */
open class UserManager (
        val userSerializer: UserSerializer,
        val tracker : Tracker?,
        val appVersionCode : Int,
        val deviceInfo : DeviceInfo
) : TokenStore {

    /**
     * Gets onLogIn each time the token state is set, and onLogOut on logout; while null, neither
     * is sent.
     */
    var tripManager : TripManager? = null     // so that when we update user we can tell the trip manager

    /**
     * Declared before api2 and the init block, so the saved pair is already loaded when those
     * initializers and the logging setup read it.
     */
    private var tokenAndUser : TokenAndUser? = loadSaved()
    val user: User?
        get() = tokenAndUser?.user

    val profilePhotoManager = ProfilePhotoManager()
    /**
     * Only forwards to profilePhotoManager; this class keeps no delegate of its own.
     */
    var profilePhotoChangeDelegate : ProfilePhotoChangeDelegate?
        get() = profilePhotoManager?.delegate
        set(newValue) { profilePhotoManager.delegate = newValue }
    val profilePhotoUrl : String
        get() = profilePhotoManager.profilePhoto


    //
    // Server communication
    //

    override val bearerToken: String
        get() = tokenAndUser?.access_token ?: ""
    /**
     * Like bearerToken, gives an empty string rather than null when no one is logged in.
     */
    override val refreshToken: String
        get() = this.tokenAndUser?.refresh_token ?: ""

    // This is exposed for debugging login UI issues.
    val tokenAndUserForDebugging : TokenAndUser?
        get() = tokenAndUser


    /**
     * Sent with every password login, social login and account creation request.
     */
    val IS_BETA = true
    /**
     * The client is built with this object as its TokenStore, so it reads bearerToken and
     * refreshToken from here.
     */
    override val api2 : CairnAPI2 = CairnAPI2(this)
    /**
     * Tokens refreshed by the API layer take the same path as a fresh login: they are validated,
     * persisted and passed on to logging and the trip manager.
     */
    override fun onUpdatedTokens(tokenAndUser: TokenAndUser) {
        this.setAndSaveTokenAndUser(tokenAndUser)
    }


    //
    // Creation
    //

    init {
        // Runs after all property initializers above, so the IDs reflect the user restored from
        // storage.
        updateLoggingUser() // load into logging
        UserStateValidator.validateTokenAndUser(this, "initialize UserManager")
    }


    //
    // Profile Photo
    //

    fun updateProfilePhoto(){
        // Passes the current user, which is null after logout.
        this.profilePhotoManager.getNewProfilePhoto(this.user, api2)
    }


    //
    // Subscribing
    //

    fun updateUserSubscribed(subscribed: Boolean) {
        val hereUser = user
        if (hereUser != null) {
            // Sends the request only when someone is logged in. The flag goes to the server as 1
            // or 0, and local state is left as it is.
            api2.service.setPremium(SetPremiumRequest(if (subscribed) 1 else 0)).enqueue(withCallback(
                    success = { response ->
                        // The response is ignored.
                    }
            ))
        }
    }


    //
    // Authentication
    //

    private fun loadSaved(): TokenAndUser? {
        // Let's restore the last used user.
        return userSerializer.loadTokenAndUser()
    }

    /**
     * Passing null stores the logged-out state.
     */
    private fun save(tokenAndUser: TokenAndUser?) {
        userSerializer.saveTokenAndUser(tokenAndUser)
    }

    protected open fun updateLoggingUser() {
        // When logged out, the ID becomes an empty string, which replaces the previous user's ID
        // in Crashlytics and the tracker.
        val id = this.tokenAndUser?.user?.email ?: ""
        FirebaseCrashlytics.getInstance().setUserId(id)
        tracker?.setClientId(id)
    }

    /// non-null to login or set the login, null to logout
    private fun setAndSaveTokenAndUser(tokenAndUser: TokenAndUser?) {
        // Assigned first because the validation, logging, debug flag and save steps below all read
        // this field rather than the parameter.
        this.tokenAndUser = tokenAndUser

        // Extra validation
        UserStateValidator.validateTokenAndUser(this, "setAndSaveTokenAndUser")

        // Update logging enabled
        updateLoggingUser()

        // Update debug setting
        MyLog.DEBUG = this.user?.isAdmin ?: false

        // Saved before the photo refresh and the trip manager notice, so stored state is current
        // when they run.
        save(this.tokenAndUser)
        updateProfilePhoto()

        // Update trip manager with login/logout
        tripManager?.onLogIn()
    }

    /**
     * Persists in-place edits to the current user, such as the name change in updateNames, without
     * going through setAndSaveTokenAndUser.
     */
    fun saveUserChange() {
        save(tokenAndUser)
    }

    fun getDeviceDescription() : String {
        // Slash-separated, for example "Android version
        // 42/<device>/<brand>/<manufacturer>/<model>/<kernel>/<sdk>/1.3.1"; it is sent with every
        // login and account creation.
        val deviceDescription = StringBuilder()
                .append("Android version ")
                .append(appVersionCode)
                .append("/")
                .append(deviceInfo.DEVICE)
                .append("/")
                .append(deviceInfo.BRAND)
                .append("/")
                .append(deviceInfo.MANUFACTURER)
                .append("/")
                .append(deviceInfo.MODEL)
                .append("/")
                .append(System.getProperty("os.version"))
                .append("/")
                .append(deviceInfo.VERSION_SDK_INT)
                .append("/")
                .append("1.3.1")
                .toString()
        return deviceDescription
    }

    //
    // Logging in
    //

    class TokenAndUserCallback(
            val userManager: UserManager,
            val loginResponseHandler: LoginResponseHandler,
            val onSuccessAfterCancel : AfterCancelBehavior = AfterCancelBehavior.IgnoreResponse
    ) : Callback<TokenAndUser> {

        /**
         * Taking the callback and nulling it means a result is delivered at most once, and nothing
         * is delivered if the handler was cleared. Stored tokens are left unchanged on a failed
         * call.
         */
        override fun onFailure(call: Call<TokenAndUser>, t: Throwable) {
            val callback = loginResponseHandler.callback
            loginResponseHandler.callback = null
            callback?.invoke(LoginError(), null)
        }

        override fun onResponse(call: Call<TokenAndUser>, response: Response<TokenAndUser>) {
            // Reads and clears the callback in the same way as onFailure, so a later clear(false)
            // is harmless.
            val callback = loginResponseHandler.callback
            loginResponseHandler.callback = null

            // We could be in a state where the user clicked cancel but we still received a successful
            // login response. We still need to bring the tokens and user into sync.
            if (callback != null || onSuccessAfterCancel == AfterCancelBehavior.UpdateTokenState) {
                // Only a response with a body replaces the stored tokens; an error response leaves
                // the current login state in place.
                if (response.body() != null) {
                    userManager.setAndSaveTokenAndUser(response.body())
                }
                if (callback != null) {
                    // The caller gets the error derived from the response, with the user from the
                    // body, which is null when the call failed.
                    val err = LoginError.fromResult(response)
                    callback(err, response.body()?.user)
                }
            }
        }

    }

    // Policy for what to do when login succeeds after the caller of login has cancelled.
    // (We still need to respond to what the server did).
    enum class AfterCancelBehavior() {
        IgnoreResponse, // Just ignore the response.
        /**
         * Used by password and email changes, where the server's new tokens must be stored even if
         * the caller has stopped listening.
         */
        UpdateTokenState // Update our tokens and user to those returned from the server
    }

    /**
     * The result of calling login
     */
    class LoginResponseHandler(
        var call: Call<TokenAndUser>?,
        var callback: ((LoginError?, User?) -> Unit)?) {
        /**
         * Clear this handler.
         * @param endCall whether we should call call?.cancel first (true), or whether we're already
         * at the end Retrofit made the call successfully (false).
         */
        fun clear(endCall : Boolean) {
            // Pass false from a completed response, where there is nothing left to cancel.
            if (endCall) {
                call?.cancel()
            }
            call = null
            // Dropping the callback is what TokenAndUserCallback checks to suppress delivery after
            // a cancel.
            callback = null
        }
    }

    /**
     * The provider name is prefixed to the token, as "facebook:" plus the token. With the default
     * IgnoreResponse, a cancelled social login does not change the stored tokens.
     */
    fun facebookLogin2(facebookToken: String, callback: (LoginError?, User?) -> Unit) : LoginResponseHandler {
        val call = this.api2.service.socialLogin("facebook:" + facebookToken, getDeviceDescription(), IS_BETA)
        val handler = LoginResponseHandler(call, callback)
        call.enqueue(TokenAndUserCallback(this, handler))
        return handler
    }

    /**
     * Same flow as facebookLogin2, using the password endpoint.
     */
    fun login2(username: String, password: String, callback: (LoginError?, User?) -> Unit) : LoginResponseHandler {
        val call = this.api2.service.passwordLogin(username, password, getDeviceDescription(), IS_BETA)
        val handler = LoginResponseHandler(call, callback)
        call.enqueue(TokenAndUserCallback(this, handler))
        return handler
    }

    fun create2(
        username: String,
        password: String,
        givenName: String,
        surname: String,
        callback: (LoginError?, User?) -> Unit
    ) : LoginResponseHandler {
        // A successful creation returns tokens and logs the new user in through the same callback
        // path.
        val call = this.api2.service.createAccount(username, password, givenName, surname, getDeviceDescription(), IS_BETA)
        val handler = LoginResponseHandler(call, callback)
        call.enqueue(TokenAndUserCallback(this, handler))
        return handler
    }


    //
    // Forgot password
    //
    class ForgotPasswordResponseHandler(
            var call: Call<Void>?,
            var callback: ((ForgotPasswordError?) -> Unit)?) {

        /**
         * Always cancels the call, unlike LoginResponseHandler.clear.
         */
        fun clear() {
            call?.cancel()
            call = null
            callback = null
        }
    }

    /**
     * Reports null on success and a ForgotPasswordError otherwise; login state is not touched.
     */
    fun forgotPassword2(email: String, callback: (ForgotPasswordError?) -> Unit): ForgotPasswordResponseHandler {
        val call = this.api2.service.forgotPassword(email)
        val handler = ForgotPasswordResponseHandler(call, callback)
        call.enqueue(withCallback(
                success = { response ->
                    if (handler.callback != null) {
                        // Stays null for a successful response, which the callback reads as
                        // success.
                        var error: ForgotPasswordError? = null
                        if (!response.isSuccessful) {
                            // Any non-successful response starts as Unknown, and only the
                            // recognised codes below narrow it.
                            error = ForgotPasswordError.Unknown
                            var captured: String? = null
                            val errorBody = response.errorBody()
                            if (errorBody != null) {
                                // Reading the body consumes it, so it is read once into this
                                // string.
                                captured = errorBody.string() // read into memory
                            }
                            if (captured != null) {
                                val gson = Gson()
                                try {
                                    // The error body is parsed with the LoginError shape. Codes
                                    // 2000, 2002 and 2016 map to specific errors, and any other
                                    // code stays Unknown.
                                    val err = gson.fromJson(captured, LoginError::class.java)
                                    if (err.code == 2000) {
                                        error = ForgotPasswordError.NoEmail
                                    } else if (err.code == 2002) {
                                        error = ForgotPasswordError.InvalidEmail
                                    } else if (err.code == 2016) {
                                        error = ForgotPasswordError.UnknownEmail
                                    }
                                } catch (t: Throwable) {
                                    // The error body isn't JSON.
                                    println("Non JSON error response:" + captured)
                                }
                            }
                        }
                        // Rechecks the callback, since the handler may have been cleared while the
                        // body was being parsed.
                        handler.callback?.invoke(error)
                    }
                },
                failure = { ex ->
                    println("Exception:" + ex)
                    FirebaseCrashlytics.getInstance().recordException(ex)

                    val hereCallback = handler.callback
                    if (hereCallback != null) {
                        // Network failures are reported as Unknown after being recorded.
                        hereCallback.invoke(ForgotPasswordError.Unknown)
                    }
                })
        )
        return handler
    }


    //
    // Update username/password/email
    //

    fun updateNames(givenName: String, surname: String, onComplete: (success: Boolean) -> Unit) {
        // Both names travel as one value, with the field list naming both in order; for example
        // "Ann" and "Lee" are sent as "Ann:Lee".
        val joined = givenName + ":" + surname
        val v = this.api2.service.updateProfile("firstName:lastName", joined)
        v.enqueue(
            withCallback(
            success = { response ->
                if (response.isSuccessful) {
                    // The local user is changed only after the server accepts the change, and is
                    // then persisted.
                    user?.givenName = givenName
                    user?.surname = surname
                    saveUserChange()
                }
                onComplete(response.isSuccessful)
            },
            failure = {
                onComplete(false)
            }
        ))
    }

    /**
     * Because of UpdateTokenState, tokens returned after the caller cancels are still stored,
     * keeping the app in step with the server.
     */
    fun updatePassword2(oldPassword: String, newPassword: String, callback: (LoginError?, User?) -> Unit): LoginResponseHandler {
        val call = this.api2.service.changePassword(oldPassword, newPassword)
        val handler = LoginResponseHandler(call, callback)
        call.enqueue(
            TokenAndUserCallback(
                this,
                handler,
                AfterCancelBehavior.UpdateTokenState
            )
        )
        return handler
    }

    /**
     * Same token handling as updatePassword2; the new email also becomes the logging ID through
     * setAndSaveTokenAndUser.
     */
    fun updateEmail2(oldPassword: String, newEmail: String, callback: (LoginError?, User?) -> Unit): LoginResponseHandler {
        val call = this.api2.service.changeEmail(oldPassword, newEmail)
        val handler = LoginResponseHandler(call, callback)
        call.enqueue(
            TokenAndUserCallback(
                this,
                handler,
                AfterCancelBehavior.UpdateTokenState
            )
        )
        return handler
    }


    //
    // Profile Photo
    //

    fun getNicelySized(bitmap: Bitmap): Bitmap {
        var hereBitmap = bitmap
        // Scales only when both sides are at least 500 pixels; smaller images are returned as they
        // are.
        if (hereBitmap.width >= 500 && hereBitmap.height >= 500) {
            // The ratio makes the shorter side 500 and is at most 1. For example, 2000x1500 gives
            // 500/1500 = 0.333, which scales to 667x500.
            val aspectRatio = 500.0 / (min(hereBitmap.width, hereBitmap.height));
            hereBitmap = Bitmap.createScaledBitmap(hereBitmap, ( hereBitmap.width * aspectRatio).roundToInt(), ( hereBitmap.height  * aspectRatio).roundToInt(), false);
        }
        return hereBitmap
    }

    fun installProfileBitmap(uri: Uri?, context: Context, done: ((success: Boolean) -> Unit)? = null) {
        if (uri != null) {
            try {
                // Decodes the full image from the content URI; any failure is reported as false.
                val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                installProfileBitmap(bitmap, done)
            } catch(e: Exception) {
                println("Ignoring exception in installProfileBitmap: ${e}")
                e.printStackTrace()
                done?.invoke(false)
            }
        } else {
            // A null URI reports failure without trying to decode anything.
            done?.invoke(false)
        }
    }

    fun installProfileBitmap(bitmap: Bitmap?, done: ((success: Boolean) -> Unit)? = null) {
        val callback = SafeCallback(done)
        try {
            if (bitmap != null) {
                val nicelySized = getNicelySized(bitmap)
                val user = this.user
                // Captured before the upload so the result can be dropped if a different user is
                // logged in when it returns.
                val username = user?.username
                val stream = ByteArrayOutputStream()
                // Encoded as JPEG at quality 85 after resizing, to keep the upload small.
                nicelySized.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                val byteArray = stream.toByteArray()
                val file = RequestBody.create(MediaType.parse("image/*"), byteArray)
                api2.service.uploadProfilePhoto(file).enqueue(
                    withCallback(
                        success = { response ->
                            var photo: String? = null
                            if (response.isSuccessful) {
                                val body = response.body()
                                photo = body?.profilePhoto
                            }
                            if (photo != null && this.user?.username == username) {
                                // The new URL is applied only if the upload succeeded, the body
                                // named a photo, and the same user is still logged in.
                                profilePhotoManager.updateProfilePhoto(photo)
                                callback.back(true)
                            }
                            callback.back(false)
                        },
                        failure = {
                            callback.back(false)
                        }
                    )
                )
            } else {
                // A null bitmap reports failure without contacting the server.
                callback.back(false)
            }
        } catch(e: Exception) {
            println("Ignoring exception in installProfileBitmap: ${e}")
            e.printStackTrace()
            // Errors while resizing, encoding or building the request are reported as failure
            // rather than thrown.
            callback.back(false)
        }
    }


    //
    // Logout
    //

    fun logout(context: Context) {
        // Discard the active track first, then clear the user's state.
        val trackRecorder = context.cyvoDor.trackRecorder
        // All clearing happens in the completion block, so user state is reset only after the
        // active track has been discarded.
        trackRecorder.discardActiveTrack {
            // Passing null goes through the full path: it clears the logging IDs and debug flag,
            // persists the logged-out state and refreshes the profile photo.
            this.setAndSaveTokenAndUser(null)
            this.tripManager?.onLogOut()
            SafetyCircle.clearSafetyContacts(context)

            // Also clears the pending cairn, which the next line logs.
            PreStartCairnManager.clear(true, context)

            DebugLogger.logWithCairnIds("log out cleared pending cairn", context)

            // Drops the selected waypoint so it does not carry over to the next user.
            context.objectPref.set(MainActivity.SELECTED_WAYPOINT_PREF_KEY, null)

            // Resets the guest flag and the seen-tip flags, so the next person to log in sees the
            // tips again.
            context.boolPref.set("GUEST", false)
            context.boolPref.set("SEEN_TIP_MAIN_MAP", false)
            context.boolPref.set("SEEN_TIP_START_CAIRN", false)
            context.boolPref.set("SEEN_TIP_TIME_PICKER", false)
        }
    }


}
