/*
 * Declares the api2 endpoints as a Retrofit interface. Each path is relative, so it resolves under
 * the base URL plus api2/ that CairnAPI2 sets. Form methods send their fields url-encoded, with
 * Boolean values as true or false. @Body requests are written as JSON by the Gson converter, and
 * Call<Void> replies discard any body.
 */
package com.cyvodor.cairn.api2

import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripPoints
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface CairnOauthService {
    @FormUrlEncoded
    @POST("accounts/login_social/")
    fun socialLogin(
        @Field("l") providerAndToken: String,
        @Field("deviceInfo") deviceInfo: String,
        @Field("isBeta") isBeta: Boolean
    ): Call<TokenAndUser>

    /**
     * Kotlin fills in grant_type at the call site, so the form carries grant_type=password unless
     * a caller passes another value.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun passwordLogin(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("deviceInfo") deviceInfo: String,
        @Field("isBeta") isBeta: Boolean,
        @Field("grant_type") grant_type: String = "password"): Call<TokenAndUser>

    /**
     * Uses the same token path as passwordLogin; only grant_type=refresh_token and the
     * refresh_token field differ.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun refreshToken(
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grant_type: String = "refresh_token"): Call<TokenAndUser>

    @FormUrlEncoded
    @POST("accounts/create/")
    fun createAccount(
            @Field("username") username: String,
            @Field("password") password: String,
            @Field("givenName") givenName: String,
            @Field("surname") surname: String,
            @Field("deviceInfo") deviceInfo: String,
            @Field("isBeta") isBeta: Boolean): Call<TokenAndUser>

    /**
     * Keys and values travel as two single strings, under the fields k and u.
     */
    @FormUrlEncoded
    @POST("user/update_profile/")
    fun updateProfile(
            @Field("k") keys: String,
            @Field("u") values: String): Call<Void>

    /**
     * The part name carries a filename into the Content-Disposition header, so the server receives
     * the upload as profile.jpg.
     */
    @Multipart
    @POST("user2/update_profile_photo")
    fun uploadProfilePhoto(
            @Part("profile_photo\"; filename=\"profile.jpg\" ")
            profile_photo: RequestBody?): Call<ProfilePhotoResponse>

    @POST("user/profile_photo")
    fun getProfilePhoto(
            @Body request: ProfilePhotoRequest): Call<ProfilePhotoResponse>

    @FormUrlEncoded
    @POST("user/change_password/")
    fun changePassword(
            @Field("op") oldPassword: String,
            @Field("np") newPassword: String): Call<TokenAndUser>

    @FormUrlEncoded
    @POST("user/change_email/")
    fun changeEmail(
            @Field("p") password: String,
            @Field("e") newEmail: String): Call<TokenAndUser>

    @POST("user/set_premium")
    fun setPremium(
            @Body request: SetPremiumRequest): Call<Void>

    @POST("log_purchase")
    fun logPurchase(
            @Body request: LogPurchaseRequest): Call<Void>

    @FormUrlEncoded
    @POST("accounts/forgot/")
    fun forgotPassword(
            @Field("l") email: String): Call<Void>

    /**
     * The token goes in the query string, so it becomes part of the request URL.
     */
    @GET("oauth/expiretoken")
    fun expireAccessToken(@Query("token") accessToken: String): Call<Void>

    /**
     * Takes no parameters, so the account comes from whatever the shared client attaches to the
     * request.
     */
    @GET("user/private")
    fun getPrivateData(): Call<PrivateData>

    @POST("sn")
    fun getServerNotes(
            @Body request: ServerNoteRequest): Call<ServerNoteResponse>

    @POST("user/sn")
    fun getUserServerNotes(
            @Body request: ServerNoteRequest): Call<ServerNoteResponse>

    @POST("user/cairn/start")
    fun startCairn(
            @Body request: StartCairnRequest): Call<Void>

    @POST("user/cairn/checkin")
    fun checkInCairn(
            @Body request: CheckInCairnRequest): Call<Void>

    @POST("user/cairn/{cairn_id}/deactivate")
    fun deactivateCairn(
            @Path("cairn_id") cairnId: String): Call<Void>

    @GET("user/cairn/{cairn_id}")
    fun getCairn(
            @Path("cairn_id") cairnId: String): Call<CairnResponse>
    
    /**
     * Paging is by offset: with the default page size of 40, the third page is skip=80.
     */
    @GET("user/trips")
    fun getTrips(
            @Query("updated_after") updatedAfter: Long,
            @Query("pagesize") maxResults: Int = 40,
            @Query("skip") skip: Int = 0): Call<List<TripData>>

    /**
     * The placeholder is named cairn_id, yet here and in the calls below it takes the trip id.
     */
    @GET("user/trips/{cairn_id}")
    fun getTrip(
            @Path("cairn_id") tripId: String): Call<TripData>

    @POST("user/trips/{cairn_id}")
    fun insertTrip(
            @Path("cairn_id") tripId: String,
            @Body request: InsertTripRequest): Call<Void>

    @POST("user/trips/update")
    fun updateTrips(
            @Body request: PendingTripEditRequest): Call<List<Long>>

    @POST("user/delete/")
    fun deleteUser(): Call<Void>

    /**
     * With only the Gson converter registered, a String body is sent as a JSON string, so hi goes
     * out as "hi" with the quotes.
     */
    @POST("testp")
    fun testPost(
        @Body message: String): Call<Void>

    @GET("user/trips/{cairn_id}/points")
    fun getTripPoints(
            @Path("cairn_id") tripId: String): Call<TripPoints>

    /**
     * Posts to the same path that getTripPoints reads; the reply's uploaded field reports the
     * count.
     */
    @POST("user/trips/{cairn_id}/points")
    fun addTripPoints(
            @Path("cairn_id") tripId: String,
            @Body request: AddTripPointsRequest): Call<AddTripPointsResponse>
}
