package app.sequence;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import app.function.Transformer;
import app.runtime.AppCatalogEntry;

/**
 * One small mapping picked by code: 1 a Source's iterator, 2 the item itself, 4 a ResolveInfo's
 * activity package, 5 its ApplicationInfo, 6 an ApplicationInfo's package, 7 its enabled flag, 8
 * an AppCatalogEntry's lowercased name, 9 its lowercased package.
 */
public final class CodeMapper implements Transformer {
    public final int code;

    public CodeMapper(int code) {
        this.code = code;
    }

    @Override
    public final Object transform(Object input) {
        switch (code) {
            case 1:
                return ((Source) input).iterator();
            case 4:
                return ((ResolveInfo) input).activityInfo.packageName;
            case 5:
                return ((ResolveInfo) input).activityInfo.applicationInfo;
            case 6:
                return ((ApplicationInfo) input).packageName;
            case 7:
                return ((ApplicationInfo) input).enabled;
            case 8:
                return ((AppCatalogEntry) input).lowerName;
            case 9:
                return ((AppCatalogEntry) input).lowerPackageName;
            default:
                return input;
        }
    }
}
