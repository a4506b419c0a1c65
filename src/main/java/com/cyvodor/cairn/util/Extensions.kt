/*
 * Extension helpers for an Android map and check-in app, grouped loosely: day-level date
 * comparison and UTC formatting, network checks, phone and email validation, Gson file
 * persistence, HTML and Spanned conversion, rectangle and map-projection geometry, GeoJSON
 * building, and list utilities. The only shared mutable state is the process-wide cached SIM
 * country code; the email pattern is compiled once on first use. Some helpers chain:
 * isValidPhoneNumber goes through parseWithContext to getSimCountryCode, format2 round-trips
 * through toHtmlString and htmlToSpanned, and dueBackString wraps dueBackTimeDay.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import com.cyvodor.cairn.CairnApplication
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.models.CairnPoint
import com.cyvodor.cairn.models.NotificationCairn
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.Projection
import com.squareup.phrase.Phrase
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan
import org.apache.commons.lang3.time.DateUtils

/**
 * Two instants on the same calendar day never count as after each other, even when the times
 * differ (10:00 versus 09:00 on one day gives false). Otherwise the full instants are compared.
 */
fun Date.dayIsAfter(other: Date) = if(DateUtils.isSameDay(this, other)) false else this > other
fun Date.dayIsBefore(other: Date) = if(DateUtils.isSameDay(this, other)) false else this < other

/**
 * Each read of one of these properties builds a new preferences wrapper around this context.
 */
val Context.stringPref get() = StringPreferences(this)
val Context .intPref get() = IntPreferences(this)
val Context .boolPref get() = BooleanPreferences(this)
val Context .floatPref get() = FloatPreferences(this)
val Context .doublePref get() = DoublePreferences(this)
val Context .calendarPref get() = CalendarPreferences(this)
val Context .datePref get() = DatePreferences(this)
val Context .objectPref get() = ObjectPreferences(this)

// check if your phone is in airplane mode
val Context.airplaneModeOn get() = Settings.Global.getInt(this.contentResolver, Settings.Global.AIRPLANE_MODE_ON) != 0
/**
 * True for any active network that is connected or still connecting; the network type is not
 * checked, and no active network gives false.
 */
val Context.hasCellService: Boolean get(){
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = cm.activeNetworkInfo
    return networkInfo?.isConnectedOrConnecting == true
}
/**
 * Unlike hasCellService, this needs a fully connected active network; a connection still being set
 * up gives false.
 */
val Context.hasInternet: Boolean get(){
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm.activeNetworkInfo?.isConnected ?: false
}

// check if your phone is connected to wifi
val Context.isOnWifi: Boolean get(){
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netType = cm.activeNetworkInfo?.type
    // Ethernet and WiMAX count as well as Wi-Fi. With no active network the type is null, so the
    // result is false.
    return netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_ETHERNET || netType == ConnectivityManager.TYPE_WIMAX
}

/**
 * A process-wide cache shared by every Context; once it holds a non-empty code, later calls return
 * it without asking the system again.
 */
private var _simCountryCode: String? = null
/**
 * Fallback order: the SIM's ISO country upper-cased (for example "gb" becomes "GB"), then the
 * default locale's country, then "US". If the telephony service is missing the cache stays null,
 * and this call and later ones return "US" after retrying the lookup.
 */
fun Context.getSimCountryCode(): String {
    if(_simCountryCode == null)
        _simCountryCode = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.simCountryIso?.toUpperCase(Locale.getDefault())
    if(_simCountryCode == "")
        _simCountryCode = Locale.getDefault().country
    if(_simCountryCode == "")
        return "US"
    return _simCountryCode ?: "US"
}


/**
 * The SIM-derived region is the default region libphonenumber uses for numbers written without a
 * leading + country code.
 */
fun PhoneNumberUtil.parseWithContext(inputNumber: String, context: Context): Phonenumber.PhoneNumber = parse(inputNumber, context.getSimCountryCode())

/**
 * @return true if the phone number is valid.
 */
fun PhoneNumberUtil.isValidNumber(inputNumber: String, context: Context) = try{
    // Any parse failure, such as text that is not a number, is reported as invalid rather than
    // thrown.
    isValidNumber(parseWithContext(inputNumber, context))
}catch (e: Throwable){false}

/**
 * Calendar.DATE is the day of the month, so together these fields identify one calendar day.
 */
private val all_date_fields = listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DATE)
private val hour_and_minute_fields = listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE)

/**
 * Output is always in UTC at minute precision with a literal Z; for example 14:30 in a UTC+2
 * calendar formats as "...T12:30Z".
 */
fun Calendar.toISO8601UTC(): String {
    val tz = TimeZone.getTimeZone("UTC")
    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US) // Attention: custom ISO 8601
    df.timeZone = tz
    return df.format(this.time)
}

/**
 * Same UTC conversion as toISO8601UTC but with seconds and no zone suffix.
 */
fun Calendar.toUTCExtended(): String {
    val tz = TimeZone.getTimeZone("UTC")
    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US) // Attention: custom ISO 8601
    df.timeZone = tz
    return df.format(this.time)
}

/**
 * Fields are read in each calendar's own time zone, so the same instant can fail to match when the
 * two calendars use different zones.
 */
fun Calendar.datesMatch(other: Calendar) = all_date_fields.all { other[it] == this[it] }
fun Calendar.hoursAndMinutesMatch(other: Calendar) = hour_and_minute_fields.all { other[it] == this[it] }

/**
 * A space rather than "T" separates date and time.
 */
fun Calendar.toUTCForServer(): String {
    val tz = TimeZone.getTimeZone("UTC")
    val df = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US) // Attention: custom ISO 8601
    df.timeZone = tz
    return df.format(this.time)
}

/**
 * The fixed "+0000" agrees with toUTCForServer, which always formats in UTC.
 */
fun Calendar.toUTCForServerWithTZOfset() = toUTCForServer() + " +0000"

/**
 * A missing key or a stored null both come back as an empty string.
 */
fun Context.getSharedPreferencesString(group: String, key: String): String{
    return applicationContext.getSharedPreferences(group, Context.MODE_PRIVATE).let {
        if(it.contains(key)) it.getString(key, "") ?: "" else ""
    }
}

/**
 * apply() commits asynchronously, so the write may not be on disk yet when the passed value is
 * returned.
 */
fun Context.setSharedPreferencesString(group: String, key: String, value: String): String{
    return applicationContext.getSharedPreferences(group, Context.MODE_PRIVATE).edit().apply {
        putString(key, value)
    }.apply().let{value}
}

/**
 * Month gets +1 because Calendar months start at zero; fields are not zero-padded, so five minutes
 * prints as "5".
 */
val Calendar.debugFormat get() = "${this[Calendar.YEAR]}.${this[Calendar.MONTH] + 1}.${this[Calendar.DAY_OF_MONTH]} ${this[Calendar.HOUR_OF_DAY]}:${this[Calendar.MINUTE]}"

/**
 * The offset is in whole hours through integer division, so half-hour zones truncate (UTC+5:30
 * gives 5). DST savings are added only while the calendar's instant is in daylight time, and the
 * short display name follows the same flag.
 */
val Calendar.timeZoneString: String get() {
    val tzName: String
    val isDayLight = timeZone.inDaylightTime(Date(timeInMillis))
    val savings = if (isDayLight) timeZone.dstSavings else 0
    val tzOffsetHours = (timeZone.rawOffset + savings) / (60 * 60 * 1000)
    tzName = timeZone.getDisplayName(isDayLight, TimeZone.SHORT)
    return "$tzOffsetHours:${tzName}"
}

/**
 * With attachToRoot false the parent still supplies layout params, but the caller must add the
 * returned view itself.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false) = LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/**
 * @param other yes this can be null!
 */
fun Location.coordinatesMatch(other: Location?) = if(other == null) false else other.latitude == latitude && other.longitude == longitude
/**
 * Coordinates are compared with exact double equality, so any rounding difference gives false.
 */
fun Location.coordinatesMatch(other: Waypoint?) = if(other == null) false else other.lat == latitude && other.lng == longitude

/**
 * Euclidean distance in the points' own units; (0,0) to (3,4) gives 5.
 */
fun PointF.distanceTo(other: PointF) = sqrt((x - other.x)*(x - other.x) + (y - other.y)*(y - other.y))

/**
 * The cast throws if the application object is not a CairnApplication.
 */
val Context.cyvoDor: CairnApplication get() = applicationContext as CairnApplication

/**
 * Pattern used to validate email addresses.
 */
val emailMatchingRegex by lazy {
    val ipDigit = "(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)" //matches digit parts of IP address
    val line_separator_set = "([\\r\\n])" //matches separator characters between the addresses
    val wsp_set = "([\\s\\t])" //matches any whitespace characters
    val address_set = "([\\dA-Za-z][\\-\\dA-Za-z]{0,61}[\\dA-Za-z])" // set of characters which composes part of the FQDN
    val fqdn = "$address_set(?:\\.$address_set)*" // matches the fully qualified domain name
    val domain_literal = "$ipDigit(\\.$ipDigit){3}" // matches the ip-lik look of some addresses, might be an invalid address but is a valid server address
    val dotatom_text = "[\\d\\wA-Za-z!#$%&amp;'*+-/=?^_]+" // matches the part after the @
    val dotstring = "$dotatom_text(\\.$dotatom_text)*" // matches the part before the @
    val addrspec = "$dotstring@($fqdn|$domain_literal)" // full match
    Pattern.compile(addrspec)
}

/**
 * matches() needs the whole string to fit the pattern, so surrounding spaces make it fail.
 */
fun String.isValidEmail() = emailMatchingRegex.matcher(this).matches()
fun String.isValidPhoneNumber(context: Context) = PhoneNumberUtil.getInstance().isValidNumber(this, context)

/**
 * The reified anonymous TypeToken keeps generic arguments, so a type such as List<Waypoint>
 * deserializes with its element type.
 */
inline fun <reified T> Gson.fromJson(json: String?): T = this.fromJson(json, object: TypeToken<T>() {}.type)

/**
 * Special extension method to read an object from an internal file.
 */
inline fun <reified T> Gson.fromFile(context: Context, fileName: String): T?{
    // Any failure, including a missing file or malformed JSON, is printed and turned into null.
    return try{
        context.applicationContext.openFileInput(fileName)
            .bufferedReader()
            .use { this.fromJson(it.readText()) }
    } catch(t: Throwable){
        println("Failed to read json file $fileName: ${t.message}")
        null
    }
}

/**
 * Special extension method to write an object to a file.
 */
fun Gson.toFile(src: Any?, context: Context, fileName: String) {
    try{
        val json = this.toJson(src)
        // On failure the file is deleted so that fromFile does not later meet a partly written
        // file; errors from the delete itself are ignored.
        context.applicationContext.openFileOutput(fileName, Context.MODE_PRIVATE).use { it.write(json.toByteArray()) }
    } catch(t: Throwable){
        println("Failed to write file $fileName: ${t.message}")
        try{
            context.applicationContext.deleteFile(fileName)
        } catch(t: Throwable){
        }
    }
}

fun Context.getLocale(): Locale {
    // From API 24 the first entry of the configuration's locale list is used.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        resources.configuration.locales.get(0)
    } else {
        resources.configuration.locale
    }
}

fun String.htmlToSpanned(): Spanned{
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // Legacy mode separates block elements with blank lines, as the older call does.
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}

fun Spanned.toHtmlString(): String{
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.toHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.toHtml(this)
    }
}

val Location.asLatLng get() = LatLng(latitude, longitude)

/**
 * Formats the phrase; for styled results, moves leading spaces out of underline tags.
 */
fun Phrase.format2(): CharSequence{
    // Spanned results are rewritten as HTML so that "<u> text</u>" becomes " <u>text</u>", keeping
    // a single leading space out of the underline; plain results are returned unchanged.
    val ret = format()
    return if(ret is Spanned){
        ret.toHtmlString()
            .replace("<u> ", " <u>") // moves the prefix out of the underline tag
            .htmlToSpanned()
    } else ret
}

fun NotificationCairn.dueBackTimeDay(context: Context): String{
    val c: Calendar = Calendar.getInstance()
    // toDays truncates, so 6 days 23 hours counts as 6, and a past check-in time gives zero or a
    // negative count.
    val daysFromNow: Long = TimeUnit.MILLISECONDS.toDays(checkInDateMs - c.timeInMillis)
    val dateString = when {
        android.text.format.DateUtils.isToday(checkInDateMs) -> context.getString(com.cyvodor.cairn.R.string.today)
        DateUtilsX.dateIsTomorrow(checkInDateMs) -> context.getString(com.cyvodor.cairn.R.string.tomorrow)
        // Today and tomorrow are checked first; after that, more than six whole days away shows as
        // "MMM d" and anything nearer as a short weekday.
        daysFromNow > 6 -> SimpleDateFormat("MMM d", Locale.US).format(checkInDateMs)
        else -> SimpleDateFormat("EEE", Locale.US).format(checkInDateMs)
    }

    // "12:00PM" and "11:59PM" are replaced before the case change, which is what lets them match;
    // other times are just lower-cased, so 3:15PM becomes "3:15pm".
    val time = SimpleDateFormat("h:mma", Locale.US).format(checkInDateMs)
        .replace("12:00PM", "noon")
        .replace("11:59PM", "midnight")
        .replace("AM", "am")
        .replace("PM", "pm")
        .replace(":00 am", " am")
        .replace(":00 pm", " pm")

    // Fills the {time} and {day} placeholders of the time_day string resource.
    return Phrase.from(context.resources, com.cyvodor.cairn.R.string.time_day)
        .put("time", time)
        .put("day", dateString)
        .format()
        .toString()
}

/**
 * The result of dueBackTimeDay goes into the {time_day} placeholder of button_due_by.
 */
fun NotificationCairn.dueBackString(context: Context) = Phrase.from(context.resources, com.cyvodor.cairn.R.string.button_due_by)
    .put("time_day", dueBackTimeDay(context))
    .format()
    .toString()

/**
 * Each handler reports the event as handled only when its callback is set, so a null submit
 * callback leaves the SearchView's default submit action in place.
 */
fun SearchView.onSubmitAndChange(submitCallback: ((query: String) -> Unit)?, changeCallback: ((newText: String) -> Unit)?){
    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            submitCallback?.invoke(query)
            return submitCallback != null
        }

        override fun onQueryTextChange(newText: String): Boolean {
            changeCallback?.invoke(newText)
            return changeCallback != null
        }
    })
}

/**
 * Returning true tells the SearchView the close was handled, so its default clearing and
 * collapsing is skipped.
 */
fun SearchView.onClose(callback: () -> Unit) {
    setOnCloseListener(object : SearchView.OnCloseListener {
        override fun onClose(): Boolean {
            callback.invoke()
            return true
        }
    })
}

/**
 * Half-up rounding at the given decimal place: 3.14159 with 2 becomes 314.159, rounds to 314, then
 * 3.14.
 */
fun Double.roundTo(decimals: Int): Double {
    val multiplier = 10.0.pow(decimals)
    return Math.round(this * multiplier) / multiplier
}

/**
 * Each item is compared with the last kept item, not its original neighbour. With "differ by under
 * 3", [1,2,3,10] keeps 1, drops 2 and 3, keeps 10. Lists shorter than two come back as the same
 * instance.
 */
fun <T> List<T>.withRemovedWhen(removeWhen: (T, T) -> Boolean): List<T>{
    if(size < 2) return this
    val ret = mutableListOf(this[0])
    return ret.also { list ->
        (1 until size).forEach { index ->
            val item = this[index]
            if(!removeWhen(list.last(), item)) list.add(item)
        }
    }
}

/**
 * Removes the first equal element before putting it at the head; maxSize of zero or less means no
 * cap. [a,b,c] with b and maxSize 2 gives [b,a].
 */
fun <T> MutableList<T>.uniqueAddToHead(element: T, maxSize: Int = -1){
    remove(element) // otherwise, unique
    add(0, element)
    if(maxSize > 0){
        while(size > maxSize){
            removeAt(size - 1)
        }
    }
}

/**
 * Ordering the coordinates keeps left ≤ right and top ≤ bottom whichever corner each point is.
 */
inline fun RectFFrom(p1: PointF, p2: PointF) = RectF(min(p1.x, p2.x), min(p1.y, p2.y), max(p1.x, p2.x), max(p1.y, p2.y))

/**
 * Converts a RectF into a Rect, for drawing or displaying or something, this gives you a rect that aligns to the ints.
 */
fun RectF.toIntRect() = Rect().also{this.round(it)}

/**
 * Inflates a RectF about the center point.
 *
 * This adds the given @param amount to the top, left, right and bottom of the rect.
 */
fun RectF.inflate(amount: Float){
    // Each side moves by amount, so width and height change by twice amount; a negative amount
    // shrinks the rect.
    this.left -= amount
    this.top -= amount
    this.right += amount
    this.bottom += amount
}

/**
 * Works on a copy, leaving the receiver unchanged.
 */
fun RectF.inflated(amount: Float): RectF{
    val clone = RectF(this)
    clone.inflate(amount)
    return clone
}

/**
 * Inflates a **Rect** about the center point.
 *
 * This adds the given @param amount to the top, left, right and bottom of the rect.
 */
fun Rect.inflate(amount: Int){
    this.left -= amount
    this.top -= amount
    this.right += amount
    this.bottom += amount
}

/**
 * Works on a copy, leaving the receiver unchanged.
 */
fun Rect.inflated(amount: Int): Rect{
    val clone = Rect(this)
    clone.inflate(amount)
    return clone
}

/**
 * This simply converts a **LatLngBounds** to the corresponding **RectF** on screen.
 */
fun Projection.toScreenLocation(bounds: LatLngBounds) = RectFFrom(
    toScreenLocation(bounds.northWest),
    toScreenLocation(bounds.southEast)
)

/** Simply sets the height and width to the dimensions of a rect. */
fun ViewGroup.LayoutParams.setSize(rect: Rect) {
    // Only the rect's size is used; its position is ignored.
    height = rect.height()
    width = rect.width()
}

/** Simply sets the height, width, and top-left so that this view is located exactly where it needs it to be. */
fun ViewGroup.MarginLayoutParams.setTo(rect: Rect) {
    // Position comes from margins, so this only places the view in parents that honor left and top
    // margins.
    setSize(rect)
    leftMargin = rect.left
    topMargin = rect.top
}

/**
 * An extension method for getting a RectF in it local context
 * This is based on the height and width of the view. Not the left, right, top and bottom coordinates of the view.
 */
inline val View.rect: RectF get() = RectFFrom(PointF(this.x, this.y), PointF(this.x + this.width, this.y + this.height))

/**
 * This simply converts a **RectF** to the corresponding **LatLngBounds** on the map/projection.
 */
fun Projection.fromScreenLocation(rectF: RectF) = latLngBoundsFrom(
    fromScreenLocation(PointF(rectF.left, rectF.top)),
    fromScreenLocation(PointF(rectF.right, rectF.bottom))
)

/**
 * The span covers the whole appended text, and exclusive-exclusive bounds keep later appended text
 * from taking the style.
 */
fun SpannableStringBuilder.appendWithStyle(content: String, style1: Any){
    append(SpannableStringBuilder(content).also{builder ->
        builder.setSpan(
            style1,
            0,
            content.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    })
}

/**
 * Columns are 2^zoom times the longitude span over 360, rows are 2^zoom times the Mercator y-span
 * over 2π, and the product estimates the tile count as a fractional number. At zoom 1 a full
 * 360-degree span gives 2 columns.
 */
fun LatLngBounds.estimateTileCount(zoom: Int): Double{
    // maps a latitude onto the Mercator y axis
    val latitudeEstimator = { latitude: Double -> ln(tan(latitude / 180.0 * PI) + 1.0 / cos(latitude / 180.0 * PI)) }
    return 2.0.pow(zoom) * longitudeSpan / 360.0 * 2.0.pow(zoom) * abs(latitudeEstimator(latNorth) - latitudeEstimator(latSouth)) / (2 * PI)
}

/**
 * Sums every zoom level from the smaller to the larger inclusive, so argument order does not
 * matter; zooms 3 and 5 add three levels.
 */
fun LatLngBounds.estimateTileCount(zoom1: Int, zoom2: Int): Double{
    var i = min(zoom1, zoom2)
    val max = max(zoom1, zoom2)
    var ret = 0.0
    while(i <= max){
        ret += estimateTileCount(i)
        i++
    }
    return ret
}

/**
 * Pads to at least two digits: 5 becomes "05", and 123 stays "123".
 */
fun Long.toDoubleDigit() =
    toString().padStart(2, '0')

fun Long.formatAsElapsedTime(): String{
    // The sign is dropped and hours do not wrap at 24; 3723000 ms gives "01:02:03".
    val abs = abs(this)
    val hr: Long = (abs / (60 * 60 * 1000));
    val min: Long = (abs % (60 * 60 * 1000) / (60 * 1000));
    val sec: Long = (abs % (60 * 60 * 1000) % (60 * 1000) / 1000);

    return "${hr.toDoubleDigit()}:${min.toDoubleDigit()}:${sec.toDoubleDigit()}"
}

/**
 * Empty inner lists are skipped; null only when every inner list is empty or there are none.
 */
fun <T> List<List<T>>.getFirstGrandchild(): T?{
    this.forEach {
        if(it.size > 0)
            return it[0]
    }
    return null
}

/**
 * asReversed is a view, so no copy is made while searching from the end.
 */
fun <T> List<List<T>>.getLastGrandchild(): T?{
    this.asReversed().forEach {
        if(it.size > 0)
            return it[it.size - 1]
    }
    return null
}

/**
 * Coordinates are read as [lng, lat]; extra entries such as altitude are ignored, and fewer than
 * two give null.
 */
fun List<Double>.asPoint(): Point? = if(size >= 2) Point.fromLngLat(this[0], this[1]) else null

fun Point.asFeatureCollection(): FeatureCollection
    = FeatureCollection.fromFeature(Feature.fromGeometry(this))


// coordinates are given as [lng, lat]

fun List<Double>.coordinateToGeoJsonPoint(): Point?{
    if(size < 2) return null
    return Point.fromLngLat(this[0], this[1])
}

/**
 * Fewer than two coordinates produce an empty collection instead of null.
 */
fun List<Double>.coordinateFeatureCollection()
    = FeatureCollection.fromFeatures((coordinateToGeoJsonPoint()?.let { listOf(Feature.fromGeometry(it)) } ?: listOf<Feature>()))

/**
 * Keeps the two-level nesting and converts each innermost coordinate list.
 */
fun List<List<List<Double>>>.toCairnPoints(): List<List<CairnPoint>>
    = map { it.map { CairnPoint.fromCoord(it) } }

/**
 * LatLng stores latitude first, so each point is rebuilt in GeoJSON's longitude-first order inside
 * one LineString feature.
 */
fun List<LatLng>.toFeatureCollection(): FeatureCollection
    = FeatureCollection.fromFeature(Feature.fromGeometry(LineString.fromLngLats(this.map { Point.fromLngLat(it.longitude, it.latitude) })))

fun List<List<List<Double>>>.toPoints(): List<List<Point>>{
    return map{ lv1 ->
        lv1.map {
            // Each coordinate list must have at least two entries, otherwise indexing throws.
            Point.fromLngLat(it[0], it[1])
        }
    }
}

/**
 * The action is always posted, even from the main thread, so it runs on a later pass of the main
 * loop rather than immediately.
 */
inline fun doOnMain(crossinline action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(object : Runnable{
        override fun run() {
            action()
        }
    })
}

val Context.exporstDir get(): File{
    // mkdir creates only this one level under filesDir, and its result is not checked.
    val path = File(filesDir, "my_exports")
    if(!path.exists()){
        path.mkdir()
    }
    return path
}

fun Bitmap.toUri(fileNamePrefix: String, context: Context): Uri?{
    return try{
        val outputDir: File = context.cacheDir
        val outputFile = File.createTempFile(fileNamePrefix, "jpg", outputDir)
        val outputData = FileOutputStream(outputFile)
        compress(Bitmap.CompressFormat.PNG, 85, outputData)
        outputData.flush()
        Uri.fromFile(outputFile)
    } catch (e: Exception){
        println("Ignoring exception in Bitmap.toUri: $e")
        e.printStackTrace()
        null
    }
}

/**
 * Inserts toInsert after the last element it comes after, searching backwards from the end.
 * @return true if it was added at the end of the list.
 */
fun <T> MutableList<T>.addSorted(toInsert: T, comesAfter: (T, T) -> Boolean): Boolean{
    // Walks back from the end until toInsert comes after an element, then inserts just past it; -1
    // means the head. [1,3,5] with 4 and ">" stops at 3, gives [1,3,4,5] and returns false. An
    // empty list gets index 0 and returns true.
    var insertPos = size - 1
    while(insertPos > -1 && !comesAfter(toInsert, this[insertPos]))
        insertPos -= 1

    val ret = insertPos == (size - 1)

    add(insertPos + 1, toInsert)

    return ret
}
