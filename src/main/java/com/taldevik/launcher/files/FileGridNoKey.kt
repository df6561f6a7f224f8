/*
 * Key function that returns null for every item, whatever its argument.
 */
package com.taldevik.launcher.files

object FileGridNoKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
