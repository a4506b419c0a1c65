package com.cyvodor.cairn

// Called when the map has finished easing to the route.
class EaseToRouteCallback : (() -> Unit) {
    override fun invoke() {
        // This only logs to standard output and changes no state.
        System.out.println("Done easing to route!")
    }
}
