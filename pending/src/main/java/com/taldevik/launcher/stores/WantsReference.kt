package com.taldevik.launcher.stores

import com.taldevik.launcher.stores.ea.EaCloud
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class WantsReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, EaCloud::class.java, "wants", "wants(Ljava/lang/String;)Z", 0),
    Function1<String, Boolean> {
    override fun invoke(name: String): Boolean =
        (receiver as EaCloud).wants(name)
}
