/*
 * Catalog row holding a package name, a display name and the source candidate object, plus
 * lowercase copies of both names computed once at construction. Equality and hashing cover
 * candidate, packageName and name only; the lowercase copies follow from those fields and are left
 * out.
 */
package app.runtime;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class AppCatalogEntry {
    public final Object candidate;
    public final String packageName;
    public final String name;
    public final String lowerName;
    public final String lowerPackageName;

    public AppCatalogEntry(String packageName, String name, Object candidate) {
        // Both names must be non-null and are checked before any field is set; candidate may be
        // null.
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(name, "name");
        this.candidate = candidate;
        this.packageName = packageName;
        this.name = name;

        // Locale.ROOT keeps lowercasing independent of the device language, so e.g. "I" always
        // becomes "i" rather than the dotless form a Turkish locale would produce.
        this.lowerName = name.toLowerCase(Locale.ROOT);
        this.lowerPackageName = packageName.toLowerCase(Locale.ROOT);
    }

    public final String toString() {
        return "AppCatalogEntry(candidate=" + this.candidate + ", packageName=" + this.packageName + ", name=" + this.name + ")";
    }

    public final int hashCode() {
        // A null candidate hashes as 0, matching equals, where areEqual treats two null candidates
        // as equal.
        int result = this.candidate == null ? 0 : this.candidate.hashCode();
        result = result * 31 + this.packageName.hashCode();
        result = result * 31 + this.name.hashCode();
        return result;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof AppCatalogEntry) {
                AppCatalogEntry that = (AppCatalogEntry) other;
                if (Intrinsics.areEqual(this.candidate, that.candidate)) {
                    if (!Intrinsics.areEqual(this.packageName, that.packageName)) {
                        return false;
                    }

                    if (!Intrinsics.areEqual(this.name, that.name)) {
                        return false;
                    }

                    return true;
                }
            }

            return false;
        }
    }
}
