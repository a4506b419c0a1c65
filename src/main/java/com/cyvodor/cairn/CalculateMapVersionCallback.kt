/*
 * Lowers a shared map version to the highest version in a received list when that one is lower,
 * then hands the result to the callback.
 */
package com.cyvodor.cairn

import kotlin.jvm.internal.Ref

internal class CalculateMapVersionCallback(
        private val mapVersion: Ref.ObjectRef<MapVersion>,
        private val callback: (MapVersion) -> Unit): (List<MapVersion>) -> Unit {

    override fun invoke(versions: List<MapVersion>) {
        try {
            versions.sortedBy {it.value}.lastOrNull()?.let { version ->
                if (mapVersion.element!!.value > version.value) {
                    mapVersion.element = version
                }
            }
        } catch (e: Error) {
            println("Ignore error calculating style: $e")
        }

        callback(mapVersion.element!!)
    }
}
