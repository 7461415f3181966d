/*
 * Property reference that returns an AppCatalogEntry's sortPackageName; get casts its receiver, so
 * any other type throws ClassCastException.
 */
package com.eldelio.client

import kotlin.jvm.internal.PropertyReference1Impl

object AndroidAppCatalogSortPackageName : PropertyReference1Impl(AppCatalogEntry::class.java, "sortPackageName", "getSortPackageName()Ljava/lang/String;", 0) {
    override operator fun get(receiver: Any?): String {
        return (receiver as AppCatalogEntry).sortPackageName
    }
}
