/*
 * Property reference that reads sortName from an AppCatalogEntry; get casts its receiver, so any
 * other type throws ClassCastException.
 */
package com.eldelio.client

import kotlin.jvm.internal.PropertyReference1Impl

object AndroidAppCatalogSortName : PropertyReference1Impl(AppCatalogEntry::class.java, "sortName", "getSortName()Ljava/lang/String;", 0) {
    override operator fun get(receiver: Any?): String {
        return (receiver as AppCatalogEntry).sortName
    }
}
