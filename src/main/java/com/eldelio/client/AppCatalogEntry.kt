/*
 * Holds one catalog app as a package name and a label, plus lowercase copies computed once at
 * construction for ordering; equality and hash use only packageName and name.
 */
package com.eldelio.client

import java.util.Locale

class AppCatalogEntry(
    val packageName: String,
    val name: String,
) {
    /**
     * Locale.ROOT keeps the lowercasing the same on every device language.
     */
    val sortName: String = name.lowercase(Locale.ROOT)
    val sortPackageName: String = packageName.lowercase(Locale.ROOT)

    override fun toString(): String {
        return "AppCatalogEntry(packageName=" + packageName + ", name=" + name + ")"
    }

    override fun hashCode(): Int {
        return ((packageName.hashCode() * 31) + name.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppCatalogEntry) return false
        if (packageName != other.packageName) return false
        if (name != other.name) return false
        return true
    }
}
