/*
 * On a successful autocomplete query, passes the response's predictions unchanged to the
 * completion handler.
 */
package com.cyvodor.cairn

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse

internal class FindGoogleSearchLocationsListener<TResult>(
        private val request: FindAutocompletePredictionsRequest,
        private val completionHandler: (List<AutocompletePrediction>) -> Unit
) : OnSuccessListener<FindAutocompletePredictionsResponse> {

    override fun onSuccess(response: FindAutocompletePredictionsResponse) {
        // No filtering or sorting happens here; the handler gets the predictions in the response's
        // own order.
        completionHandler(response.autocompletePredictions)
    }
}
