/*
 * Turns a per-item key function into one that takes an index into items.
 */
package com.elvetec.easytype

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
