/*
 * A lambda that ignores its argument and always returns null.
 */
package com.taldevik.launcher.files

private object FileManagerGridNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
