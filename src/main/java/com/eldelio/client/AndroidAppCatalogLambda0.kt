package com.eldelio.client

import java.util.HashSet

class AndroidAppCatalogLambda0(private val capturedValue0: Function1<Any?, Any?>, private val capturedValue1: Function1<Any?, Any?>, private val capturedValue2: String, private val capturedValue3: HashSet<String>, private val capturedValue4: Function1<Any?, Any?>) : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        val name = capturedValue0(item) as String
        // HashSet.add runs last, so only names passing every other check get recorded, and a
        // repeated name yields null.
        if ((capturedValue1(item) as Boolean) && name.isNotBlank() && name != capturedValue2 && capturedValue3.add(name)) {
            return AppCatalogEntry(name, capturedValue4(item) as String)
        }
        return null
    }
}
