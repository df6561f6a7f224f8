/*
 * Key function that returns null for every item, whatever it is.
 */
package com.taldevik.launcher.files

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
