package com.cyvodor.cairn.api

//these are the parameters needed to connect
//to a particular Cairn server
data class ApiServer (
    val baseUrl: String,
    val locateHost: String,
    val name: String,
    val serverType: ApiHelper.ServerType = ApiHelper.ServerType.All
) {
    val absolteUrl: String = if (serverType == ApiHelper.ServerType.All) {
        "https://${baseUrl}/"
    } else {
        "http://${baseUrl}/"
    }
    /**
     * Worked out once at construction, so an Emulator server's value reflects the device it runs
     * on.
     */
    val isEnabled: Boolean = ApiHelper.serverTypeIsEnabled(serverType)
}
