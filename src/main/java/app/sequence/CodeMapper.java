package app.sequence;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import app.runtime.AppCatalogEntry;

import kotlin.jvm.functions.Function1;

/**
 * One small mapping picked by code: 4 a ResolveInfo's activity package, 5 its ApplicationInfo, 6
 * an ApplicationInfo's package, 7 its enabled flag, 8 an AppCatalogEntry's lowercased name, 9 its
 * lowercased package.
 */
public final class CodeMapper implements Function1 {
    public final int code;

    public CodeMapper(int code) {
        this.code = code;
    }

    @Override
    public final Object invoke(Object input) {
        switch (code) {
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
            default:
                return ((AppCatalogEntry) input).lowerPackageName;
        }
    }
}
