/*
 * A set whose elements wait in a builder until build() folds them in; length counts the distinct
 * elements built so far. EMPTY is the shared set with nothing in it.
 */
package app.collection

class BuildingSet(val backing: Backing) {

    class Backing(vararg elements: Any?) {
        private val pending = elements.toMutableList()
        private val built = LinkedHashSet<Any?>()

        var length = 0
            private set

        fun build() {
            built.addAll(pending)
            pending.clear()
            length = built.size
        }
    }

    companion object {
        @JvmField
        val EMPTY = BuildingSet(Backing())
    }
}
