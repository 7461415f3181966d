/*
 * Maps an ApplicationInfo to a result chosen by the mode fixed at construction. Mode 0 yields the
 * app icon as bytes through ConfigParser.drawableToBytes, or null on any exception. Every other
 * mode yields the trimmed app label, falling back to the package name when the label is empty or
 * cannot be read.
 */
package app.runtime;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import app.config.ConfigParser;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppInfoMapper implements Function1 {
    public final int mode;
    public final PackageManager packageManager;

    public AppInfoMapper(PackageManager manager, int mode) {
        this.mode = mode;
        this.packageManager = manager;
    }

    @Override // Function1
    public final Object invoke(Object input) {
        switch (this.mode) {
            case 0: {
                ApplicationInfo applicationInfo = (ApplicationInfo) input;

                Intrinsics.checkNotNullParameter(applicationInfo, "applicationInfo");

                try {
                    Drawable icon = packageManager.getApplicationIcon(applicationInfo);
                    Intrinsics.checkNotNullExpressionValue(icon, "getApplicationIcon(...)");
                    return ConfigParser.drawableToBytes(icon);
                } catch (Exception exception) {
                    return null;
                }
            }
            default: {
                ApplicationInfo applicationInfo = (ApplicationInfo) input;

                Intrinsics.checkNotNullParameter(applicationInfo, "applicationInfo");

                String name;
                try {
                    // Example: a label of "  Maps " becomes "Maps"; a label of "   " trims to
                    // empty and is replaced by packageName below.
                    name = StringsKt.trim(packageManager.getApplicationLabel(applicationInfo).toString()).toString();
                    if (name.length() <= 0) {
                        name = null;
                    }
                    if (name == null) {
                        name = applicationInfo.packageName;
                    }
                    Intrinsics.checkNotNull(name);
                } catch (Exception exception) {
                    name = applicationInfo.packageName;
                    Intrinsics.checkNotNull(name);
                }

                return name;
            }
        }
    }
}
