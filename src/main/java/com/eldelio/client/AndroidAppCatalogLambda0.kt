/*
 * Turns one item into an AppCatalogEntry through the supplied accessor functions, or returns null
 * so that the item is filtered out.
 */
package com.eldelio.client

import java.util.HashSet

class AndroidAppCatalogLambda0(private val packageNameOf: Function1<Any?, Any?>, private val isEnabled: Function1<Any?, Any?>, private val ownPackage: String, private val seenPackages: HashSet<String>, private val labelOf: Function1<Any?, Any?>) : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        val name = packageNameOf(item) as String
        // Because of short-circuiting, seenPackages records only names that pass the earlier
        // checks, and a repeated name returns null.
        if ((isEnabled(item) as Boolean) && name.isNotBlank() && name != ownPackage && seenPackages.add(name)) {
            return AppCatalogEntry(name, labelOf(item) as String)
        }
        return null
    }
}
