/*
 * Key function that ignores its item and always returns null.
 */
package com.elvetec.easytype

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
