/*
 * Callback that receives the new route, which may be null.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.traildb.Route

interface RouteChangeListener {
    fun onRouteChange(route: Route?)
}
