// Stand-in for the host's script runtime: its array and map types.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    fun forEach(callback: (value: E, index: Number) -> Unit) {
        for (i in indices) callback(this[i], i)
    }
}

open class Map<K, V> : LinkedHashMap<K, V>()

fun <K, V> utsMapOf(): Map<K, V> = Map()
