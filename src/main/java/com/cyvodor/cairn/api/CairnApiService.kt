/*
 * Retrofit endpoints resolved against the base URL: one posts call-coverage data with an empty
 * reply, and one fetches the carrier list.
 */
package com.cyvodor.cairn.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface CairnApiService {
    @POST("api/cc/")
    fun submitCallCoverage(@Body request: SubmitCallCoverageRequest): Call<Void>

    @GET("data/get_carriers/")
    fun getSMSGateways(): Call<GetSMSGatewaysResponse>
}
