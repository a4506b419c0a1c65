/*
 * Carrier list response: a version plus countries, each holding carriers with a name, code and
 * email, keyed by property names.
 */
package com.cyvodor.cairn.api

data class GetSMSGatewaysResponse(
        val version: String,
        val countries: List<Country>
) {
    data class Country(
            val name: String,
            val code: String,
            val carriers: List<Carrier>
    )

    data class Carrier(
            val name: String,
            val code: String,
            val email: String)
}
