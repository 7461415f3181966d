/*
 * Background job whose result depends on caseIndex. Case 0 and any index other than 1 query the
 * native bridge and convert the returned string into a connection status through
 * ExceptionLogger.parseResult and MainActivity.buildConnectionStatus. Case 1 builds the app list:
 * it reads installed applications and launcher activities from PackageManager and merges them.
 * AppCandidateMapper turns them into one AppCatalogEntry per package, the entries are sorted, and
 * each one passes through CatalogCollector together with a shared byte budget, the icon mapper and
 * the system-app filter. A failed query of either list leaves that source empty instead of
 * aborting.
 */
package app.runtime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.common.ExceptionLogger;
import app.platform.PackageFlags;
import app.sequence.CodeMapper;

import bridge.Bridge;

import com.eldelio.client.MainActivity;
import com.eldelio.client.TunServiceApiHelpers;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class StatusProvider implements Function0 {
    public final int caseIndex;
    public final MainActivity activity;

    public StatusProvider(MainActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (caseIndex) {
            case 0:
                // Case 0 and the default differ only in which Bridge call supplies the status
                // string.
                String connectionStatus = Bridge.connectionStatus();
                Intrinsics.checkNotNullExpressionValue(connectionStatus, "connectionStatus(...)");
                return MainActivity.buildConnectionStatus(ExceptionLogger.parseResult(connectionStatus));
            case 1:
                Context context = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");

                // Starts empty. It stays empty if the launcher query below fails, and it also
                // serves as the empty fallback for the installed-apps query, which runs first.
                List registryRes = CollectionsKt.emptyList();
                PackageManager pm = context.getPackageManager();
                Intrinsics.checkNotNull(pm);

                List androidRes;
                try {
                    // On TIRAMISU and later the flags come from PackageFlags.applicationFlags();
                    // earlier releases use the int overload with 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        androidRes = pm.getInstalledApplications(PackageFlags.applicationFlags());
                    else androidRes = pm.getInstalledApplications(0);
                    Intrinsics.checkNotNull(androidRes);
                } catch (Exception exception) {
                    // On failure the installed list falls back to the launcher list, which is
                    // still empty at this point.
                    androidRes = registryRes;
                }

                // Matches activities that declare a MAIN action with the LAUNCHER category.
                Intent intent = new Intent("android.intent.action.MAIN")
                        .addCategory("android.intent.category.LAUNCHER");
                Intrinsics.checkNotNullExpressionValue(intent, "addCategory(...)");

                // If this query throws, the exception is dropped and registryRes keeps its empty
                // list.
                try {
                    List<ResolveInfo> res;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        res = pm.queryIntentActivities(intent, TunServiceApiHelpers.resolveInfoFlagsNone());
                    else res = pm.queryIntentActivities(intent, 0);

                    Intrinsics.checkNotNull(res);
                    registryRes = res;
                } catch (Exception exception) {
                }

                // Launcher entries pass through CodeMapper(4) with nulls dropped;
                // AppSelectionFilter later checks ApplicationInfo.packageName against the
                // collected values.
                Sequence packages = SequencesKt.mapNotNull(CollectionsKt.asSequence(registryRes), new CodeMapper(4));
                Iterator iterator = packages.iterator();
                Set registryPackages;

                // Builds the smallest fitting set: an empty set for no items, a singleton for one,
                // and otherwise a LinkedHashSet that keeps first-seen order and drops duplicates,
                // so e.g. [a, b, a] becomes {a, b}.
                if (!iterator.hasNext()) {
                    registryPackages = SetsKt.emptySet();
                } else {
                    Object one = iterator.next();
                    if (!iterator.hasNext()) {
                        registryPackages = Collections.singleton(one);
                        Intrinsics.checkNotNullExpressionValue(registryPackages, "singleton(...)");
                    } else {
                        AbstractCollection set = new LinkedHashSet();
                        set.add(one);
                        while (iterator.hasNext()) set.add(iterator.next());
                        registryPackages = (Set) set;
                    }
                }

                // The app's own package, which AppCandidateMapper excludes from the list.
                String ownPackage = context.getPackageName();
                Intrinsics.checkNotNullExpressionValue(ownPackage, "getPackageName(...)");

                // Mode 0 filter: true for a system or updated system app whose package is not
                // among the launcher results.
                AppSelectionFilter systemFilter = new AppSelectionFilter(0, registryPackages);
                // Shared limit handed to the collector: 3 MiB
                Ref.IntRef budget = new Ref.IntRef();
                // IntRef holds the count in a mutable box, so every element CatalogCollector maps
                // sees the same counter rather than a copy.
                budget.element = 3145728;

                // Installed applications come first and launcher entries mapped by CodeMapper(5)
                // come second. When both yield the same package name, the installed entry reaches
                // the shared HashSet first and the launcher one is dropped. A fresh HashSet per
                // call limits deduplication to this one listing.
                packages = SequencesKt.mapNotNull(
                        SequencesKt.flatten(
                                SequencesKt.<Sequence<?>>sequenceOf(
                                        CollectionsKt.asSequence(androidRes),
                                        SequencesKt.mapNotNull(CollectionsKt.asSequence(registryRes), new CodeMapper(5))
                                )
                        ),
                        new AppCandidateMapper(
                                new CodeMapper(6),
                                new CodeMapper(7),
                                ownPackage,
                                new HashSet(),
                                new AppInfoMapper(pm, 1)
                        )
                );

                // Sorts by CodeMapper(8) and breaks ties with CodeMapper(9). sortedWith has to
                // consume the whole sequence, so every candidate is mapped before any output is
                // produced.
                Sequence sorted = SequencesKt.sortedWith(packages, ComparisonsKt.compareBy(
                                new CodeMapper(8), new CodeMapper(9)
                        )
                );

                // map is lazy, but toList drives it at once, so CatalogCollector receives entries
                // one by one in sorted order and the shared budget state carries from each entry
                // to the next.
                return SequencesKt.toList(
                        SequencesKt.map(
                                sorted,
                                new CatalogCollector(
                                        budget,
                                        new AppInfoMapper(pm, 0),
                                        systemFilter
                                )
                        )
                );
            // Every caseIndex other than 0 and 1 takes this path.
            default:
                String status = Bridge.status();
                Intrinsics.checkNotNullExpressionValue(status, "status(...)");
                return MainActivity.buildConnectionStatus(ExceptionLogger.parseResult(status));
        }
    }
}
