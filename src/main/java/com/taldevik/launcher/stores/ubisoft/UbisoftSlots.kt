package com.taldevik.launcher.stores.ubisoft

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.zip.DataFormatException
import org.json.JSONArray
import org.json.JSONException

/**
 * Read/write access to the named slots of one Ubisoft cloud entity.
 */
interface UbisoftSlots {

    /** The entity the slots belong to. */
    @Throws(IOException::class, JSONException::class)
    fun entity(): UbisoftCloud.Entity?

    /** The bytes at [slot], or `null` when the slot holds nothing. */
    @Throws(IOException::class, DataFormatException::class, JSONException::class)
    fun download(slot: String): ByteArray?

    /** Write [data] to [slot]. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun upload(slot: String, data: ByteArray)

    /** Updates [entity] with the given [slots]. */
    @Throws(IOException::class, JSONException::class)
    fun update(entity: UbisoftCloud.Entity, slots: JSONArray)
}
