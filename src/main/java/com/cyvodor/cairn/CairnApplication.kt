/*
 * Application subclass that boots the app's shared services and holds their app-wide state.
 * onCreate builds billing, analytics, the user manager, API base URLs, trip and cairn-state
 * managers and a network receiver, in a fixed order. Subscriptions flow from the billing listener
 * into activeSubscriptions, are saved to a JSON file, and are reloaded at startup. A switch from
 * no active subscription to an active one is logged both to Google Analytics and to the Cairn
 * server. Cairn actions and state reads are passed to the state manager, with defaults returned
 * until onCreate has created it.
 */
package com.cyvodor.cairn

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.WindowManager
import androidx.core.content.pm.PackageInfoCompat
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.cyvodor.cairn.api.ApiHelper
import com.cyvodor.cairn.api.CairnAPI
import com.cyvodor.cairn.api2.CairnAPI2
import com.cyvodor.cairn.api2.LogPurchaseRequest
import com.cyvodor.cairn.api2.withCallback
import com.cyvodor.cairn.locationutil.AppPreferences
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.ActiveTrackManager
import com.cyvodor.cairn.util.BillingManager
import com.cyvodor.cairn.util.BillingUpdatesListener
import com.cyvodor.cairn.util.NetworkHelper
import com.cyvodor.cairn.util.ServerNoteManager
import com.cyvodor.cairn.util.UserSettings
import com.cyvodor.cairn.util.UserStateValidator
import com.cyvodor.cairn.util.getSharedPreferencesString
import com.cyvodor.cairn.util.setSharedPreferencesString
import com.cyvodor.cairn.util.toFile
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.analytics.ecommerce.Product
import com.google.android.gms.analytics.ecommerce.ProductAction
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.threetenabp.AndroidThreeTen
import timber.log.Timber
import java.util.Date
import java.util.Locale
import java.util.UUID

open class CairnApplication : Application(), BillingUpdatesListener {
    /**
     * Created in onCreate from the global_tracker config; logEvent and the purchase logging both
     * send through it, so neither may run before onCreate.
     */
    lateinit var tracker : Tracker
    private lateinit var sAnalytics: GoogleAnalytics
    // Public
    var api = CairnAPI()
    val api2: CairnAPI2
        get() = userManager.api2
    val userSettings = UserSettings()
    /**
     * Empty until onCreate reads or generates it; afterwards it holds an uppercase UUID kept in
     * shared preferences across launches.
     */
    var deviceId = ""
    lateinit var tripManager : TripManager // Abstraction of Track Recorder
    /**
     * Reading this before onCreate assigns tripManager throws, because tripManager is lateinit.
     */
    val trackRecorder : ActiveTrackManager
        get() {
            return tripManager.trackRecorder
        }
    lateinit var userManager : UserManager // Abstraction of access to the user

    // Subscription state
    lateinit var billingManager: BillingManager
    /**
     * Must be assigned before hasActiveSubscription or getActiveSubscription runs; onCreate does
     * this through loadSubscriptionsFromDisk, which falls back to an empty list on any failure.
     */
    lateinit var activeSubscriptions : List<Purchase>

    // Map downloads
    private var internalOfflineMapsManager: OfflineMapsManager? = null
    /**
     * Creates the manager on the first read and returns that same instance on every later read.
     */
    val offlineMapsManager: OfflineMapsManager
        get() {
            val localVal = internalOfflineMapsManager
            if (localVal != null) {
                return localVal
            }
            val newManager = OfflineMapsManager(this)
            internalOfflineMapsManager = newManager
            return newManager
        }

    // Cairn state
    private var stateManager: CairnStateManager? = null
    val activeCairn: NotificationCairn? get() = stateManager?.activeCairn
    /**
     * Until onCreate creates the state manager, these getters return NoCairn, false and false
     * instead of throwing.
     */
    val activeCairnState: CairnState get() = stateManager?.state ?: CairnState.NoCairn
    val needsDelayedCheckIn: Boolean get() = stateManager?.needsDelayedCheckIn ?: false
    val needsDelayedStart: Boolean get() = stateManager?.needsDelayedStart ?: false
    private var broadcastReceiver: NetworkStateChangeBroadcastReceiver? = null

    // Server Notes
    lateinit var serverNoteManager: ServerNoteManager

    /**
     * The billing library reports the full current purchase list, so it replaces the stored list
     * instead of being merged into it.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        updateSubscriptions(purchases)
    }

    fun hasAccessToPremiumFeatures(): Boolean {
        // A user who is null or whose isFree is null counts as not free, so access then depends
        // only on a PURCHASED subscription.
        return hasActiveSubscription() || (userManager.user?.isFree == true)
    }

    fun hasActiveSubscription(): Boolean {
        // A thrown Error on one purchase is recorded to Crashlytics and the loop moves on, so one
        // bad entry does not hide a later PURCHASED one.
        for (subscription in activeSubscriptions) {
            try {
                if (subscription.purchaseState == Purchase.PurchaseState.PURCHASED)
                    return true
            } catch (e: Error) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return false
    }

    fun getActiveSubscription(): Purchase? {
        return activeSubscriptions.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
    }

    /**
     * Linear search that returns the first detail whose sku equals the given one, or null when
     * none matches or the list is empty.
     */
    private fun List<SkuDetails>.getMatchingDetails(sku: String): SkuDetails? {
        for (detail in this) {
            if (detail.sku == sku) {
                return detail
            }
        }
        return null
    }

    private fun logTransaction(purchase: Purchase) {
        // On failure the purchase is still logged, but with null details, so both logs carry only
        // order id and sku and no price or currency.
        billingManager.getSkuDetails({
            logTransactionWithDetails(purchase, it.getMatchingDetails(purchase.sku))
        }) {
            logTransactionWithDetails(purchase, null)
        }
    }

    private fun logTransactionWithDetails(purchase: Purchase, details: SkuDetails?) {
        logTransactionWithDetailsToGA(purchase, details)
        logTransactionWithDetailsToCairn(purchase, details)
    }

    private fun logTransactionWithDetailsToGA(purchase: Purchase, details: SkuDetails?) {
            var product = Product()
                .setId(purchase.sku)
                .setQuantity(1)
            var productAction = ProductAction("purchase")
                .setTransactionId(purchase.orderId)

        if (details != null) {
            // priceAmountMicros is in millionths of the currency unit, so 4990000 micros becomes a
            // price of 4.99.
            product = product.setPrice(details.priceAmountMicros / 1e6)
        productAction = productAction.setTransactionRevenue((details.priceAmountMicros / 1e6))
        // The currency is set on the tracker itself, so it also applies to later hits sent through
        // the same tracker.
        tracker.set("&cu", details.priceCurrencyCode)

        }

        val screenViewBuilder = HitBuilders.ScreenViewBuilder()
            .addProduct(product)
            .setProductAction(productAction)
        tracker.setScreenName("transaction")
        tracker.send(screenViewBuilder.build())
    }

    private fun logTransactionWithDetailsToCairn(purchase: Purchase, details: SkuDetails?) {
        val purchaseOrderId = purchase.orderId
        val purchaseProductId = purchase.sku
        val req = LogPurchaseRequest(purchaseOrderId, purchaseProductId)
        // Currency, price and purchase date are only filled when SKU details were found; otherwise
        // the request carries just the order id, product id and email.
        if (details != null) {
            req.currency = details.priceCurrencyCode
            req.price = details.priceAmountMicros / 1e6
            req.purchasedate = Date(purchase.purchaseTime)
        }

        req.email = userManager.user?.email
        // The empty callback means the server's reply, success or failure, is not acted on.
        api2.service.logPurchase(req).enqueue(withCallback({ }))
    }

    private fun updateSubscriptions(purchases: List<Purchase>) {
        // The status is captured before the list is replaced, so the checks below can detect a
        // change.
        val originalSubscriptionStatus = hasActiveSubscription()

        activeSubscriptions = purchases.toList()
        saveSubscriptionsToDisk()

        // The transaction is logged only on a switch from no active subscription to an active one;
        // renewals reported while already active are not logged again.
        if (hasActiveSubscription() && !originalSubscriptionStatus)  {
            getActiveSubscription()?.let {
                logTransaction(it)
            }
        }
        // The user record is updated on a change in either direction, but only when a user is
        // loaded.
        if (hasActiveSubscription() != originalSubscriptionStatus) {
            if (userManager.user != null) {
                userManager.updateUserSubscribed(hasActiveSubscription())
            }
        }
    }

    fun loadSubscriptionsFromDisk() {
        val gson = Gson()
        try {
            val json = this.applicationContext.openFileInput(SUBSCRIPTIONS_FILENAME).use { stream ->
                stream.bufferedReader().use {
                    it.readText()
                }
            }
            // Gson returns null for empty file content, which the elvis turns into an empty list;
            // a missing file or bad JSON lands in the catch with the same result.
            activeSubscriptions = gson.fromJson<List<Purchase>>(json, object: TypeToken<List<Purchase>>() {}.type) ?: listOf()
        } catch (t: Throwable) {
            println("Failed to read json file $SUBSCRIPTIONS_FILENAME: " + t.message)
            activeSubscriptions = listOf()
        }

        // Every saved purchase that is not yet acknowledged is acknowledged through the billing
        // manager, so billingManager must already exist here; a failure on one purchase is printed
        // and the rest are still tried.
        for (purchase in activeSubscriptions) {
            try {
                if (!purchase.isAcknowledged) {
                    // Check if it's acknowledged
                    billingManager.acknowledgePurchase(purchase, this)
                }
            } catch (t: Throwable) {
                println("Ignoring error acknowledging purchase $t")
                t.printStackTrace()
            }
        }
    }
    /**
     * Writes the current list to the same file that loadSubscriptionsFromDisk reads, so the two
     * must keep the same Gson shape.
     */
    fun saveSubscriptionsToDisk() {
        val gson = Gson()
        gson.toFile(activeSubscriptions, this, SUBSCRIPTIONS_FILENAME)
    }

    fun logEvent(category: String, action: String, label: String? = null, value: Long? = null) {
        var eventBuilder = HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
        // Label and value are only added when given, so callers may pass category and action
        // alone.
        if (label != null) {
            eventBuilder = eventBuilder.setLabel(label)
        }
        if (value != null) {
            eventBuilder = eventBuilder.setValue(value)
        }
        tracker.send(eventBuilder.build())
    }
    fun getAppVersionCode(): Int {
        try {
            // The long version code is truncated to Int; -1 is returned when the package info
            // cannot be found.
            return PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return -1;
    }
    override fun onTerminate() {
        MyLog.i("CairnApplication", "onTerminate", this)
        super.onTerminate()
    }

    /**
     * Planted in onCreate, it discards every Timber message, including the API URL line logged
     * there.
     */
    class LogNothingTree: Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Ignore Logs
        }
    }

    /**
     * Order matters here: the billing manager must exist before loadSubscriptionsFromDisk, because
     * loading acknowledges any unacknowledged saved purchase through it. userManager is built
     * before setApiBaseUrl, since api2 reads userManager.api2.
     */
    override fun onCreate() {
        AndroidThreeTen.init(this)
        Timber.plant(LogNothingTree())
        billingManager = BillingManager(this, this)
        loadSubscriptionsFromDisk()

        sAnalytics = GoogleAnalytics.getInstance(this)
        sAnalytics.setDryRun(false)  // todo maybe not right
        tracker = sAnalytics.newTracker(R.xml.global_tracker)
        tracker.enableAutoActivityTracking(true)
        tracker.enableExceptionReporting(true)
        tracker.setAppVersion(getAppVersionCode().toString())
        tracker.send(HitBuilders.ScreenViewBuilder()
            .setCustomDimension(1, "Android Beta").build())
        userManager = UserManager(
                ContextUserSerializer(this.applicationContext),
                tracker,
                getAppVersionCode(),
                AndroidDeviceInfo()
                )
        // A blank stored id means first run (or cleared data): a new uppercase random UUID is
        // saved, and the value returned by the setter becomes deviceId.
        deviceId = this.getSharedPreferencesString(APP_SETTINGS, DEVICE_ID)
        if (deviceId.isBlank()) {
            deviceId = this.setSharedPreferencesString(APP_SETTINGS, DEVICE_ID, UUID.randomUUID().toString().toUpperCase(Locale.getDefault()))
        }

        // The same id is copied into AppPreferences under "DEVICE_ID" for code that reads it from
        // there.
        AppPreferences(this).putString("DEVICE_ID", deviceId)

        setApiBaseUrl(ApiHelper.loadApiBaseUrl(this))
        Timber.i("Appliction api url: ${api.apiBaseUrl}")

        // Load the pre-start cairns from disk
        PreStartCairnManager.loadFromDisk(this)
        super.onCreate()

        // Create the various managers
        tripManager = OnlineTripManagerImpl(this)
        userManager.tripManager = tripManager
        // The state manager receives deviceId, so it must be created after the id is settled;
        // before this line every cairn method below does nothing.
        stateManager = CairnStateManagerImpl(this, deviceId)

        // Listen for network state changes
        broadcastReceiver = NetworkStateChangeBroadcastReceiver(this, stateManager!!)
        // The receiver hears connectivity, airplane-mode and Wi-Fi state broadcasts and passes
        // them to the state manager it was given.
        val theFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION).apply {
            addAction("android.intent.action.AIRPLANE_MODE")
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        registerReceiver(broadcastReceiver, theFilter)

        MyLog.i("CairnApplication", "onCreate", this)
        MyLog.dump(this, false)

        // Validate the user
        UserStateValidator.validateUser(this, "CairnApplication")

        // Send carrier name
        logEvent("CarrierName", "Android", NetworkHelper.getNetwork(this))

        // Load Server Notes
        serverNoteManager = ServerNoteManager(userManager)
        // Notes are fetched through the user manager created above, so this must follow its
        // construction.
        serverNoteManager.getNotes(this)

        // Update the user's profile photo
        userManager.updateProfilePhoto()
    }

    /**
     * Both API clients are given the same base URL; api2 reads through userManager, which must
     * already be assigned.
     */
    fun setApiBaseUrl(baseUrl: String) {
        api.apiBaseUrl = baseUrl
        api2.apiBaseUrl = baseUrl
    }

    /**
     * Scales a padding from the fixed reference canvas size to the current display size using
     * integer division; for example, a padding of 100 on a 720x1280 display gives xScale 50 and
     * yScale 47, so Smallest returns 47, Largest 50 and Average 48.
     */
    fun scalePadding(landRoverPadding: Int, context: Context, scaleOption: MainActivity.PaddingScaleOption = MainActivity.PaddingScaleOption.Smallest) : Int {
        val landRoverCanvasSize = Point(1440, 2712)
        val now = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(now)

        val xScale = landRoverPadding * now.x / landRoverCanvasSize.x
        val yScale = landRoverPadding * now.y / landRoverCanvasSize.y

        return when (scaleOption) {
            MainActivity.PaddingScaleOption.Largest -> Math.max(xScale, yScale)
            MainActivity.PaddingScaleOption.Smallest -> Math.min(xScale, yScale)
            MainActivity.PaddingScaleOption.Average -> (xScale + yScale) / 2
            MainActivity.PaddingScaleOption.Horizontal -> xScale
            MainActivity.PaddingScaleOption.Vertical -> yScale
        }
    }

    /**
     * Joins display names as "A, B and C", with the contacts_and string before the last name; two
     * contacts give "A and B", one gives "A", and an empty list gives an empty string since the
     * range 0..-1 has no steps.
     */
    fun listOutSafetyContactsCommaSeparated(safetyContacts: List<SafetyContact>): String {
        var output = ""
        for (i in 0 .. safetyContacts.size - 1) {
            output += safetyContacts[i].displayName

            if (i == safetyContacts.size - 2) {
                output += " " + getString(R.string.contacts_and) + " "
            } else if (i < safetyContacts.size - 1) {
                output += ", "
            }
        }

        return output
    }

    /**
     * Returns null, and never calls the handler, when the state manager has not been created yet.
     */
    fun endCairn(responseHandler: (Boolean, String) -> Unit): EndCairnResponseHandlerManager? {
        return stateManager?.endCairn(this, responseHandler)
    }

    fun startCairn(wrapper: NotificationCairn) {
        stateManager?.startCairn(wrapper, this)
    }

    fun attemptPendingCairnUpdate(cairnUpdateWrapper: NotificationCairn) {
        stateManager?.attemptPendingCairnUpdate(cairnUpdateWrapper, this)
    }

    fun startPendingCairn(PreStartCairn: NotificationCairn) {
        stateManager?.startPendingCairn(PreStartCairn, this)
    }

    /**
     * Like the other cairn methods here, this does nothing until onCreate has created the state
     * manager.
     */
    fun setCairnStateChangeDelegate(delegate: CairnStateChangeDelegate) {
        stateManager?.setDelegate(delegate, this)
    }

    fun removeCairnChangeStateDelegate(delegate: CairnStateChangeDelegate) {
        stateManager?.removeDelegate(delegate)
    }

    fun onDelayedCheckIn() {
        stateManager?.onDelayedCheckIn(this)
    }

    fun onDelayedStart() {
        stateManager?.onDelayedStart(this)
    }

    companion object {
        init {
            // The native library is loaded when the companion is initialized, which happens when
            // this class is loaded and so before onCreate runs.
            System.loadLibrary("sqliteX")
        }
        val APP_SETTINGS = "appSettings"
        val DEVICE_ID = "deviceId"
        private val SUBSCRIPTIONS_FILENAME = "saved_subscriptions.json"
        private const val SAVED_ACTIVE_CAIRN_FILE = "activeCairn.json"
    }

    /**
     * Required by BillingUpdatesListener; connection changes reported through it are ignored.
     */
    override fun onConnectedChange(isConnected: Boolean) {
    }

}
