/*
 * Read-only list view over an enum's entries array, in declaration order.
 */
package app.enums

class EnumEntryList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>() {
    override val size: Int
        get() = entries.size

    override fun get(index: Int): E = entries[index]
}
