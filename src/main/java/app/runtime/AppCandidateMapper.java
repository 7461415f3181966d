/*
 * Turns one raw app candidate into an AppCatalogEntry, or null to drop it, using injected mappers
 * for its package name, enabled flag and label. The caller-supplied seenPackages set persists
 * across calls, so the first accepted candidate for each package wins and later ones are dropped.
 */
package app.runtime;

import app.sequence.CodeMapper;

import java.util.HashSet;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class AppCandidateMapper implements Function1 {
    public final CodeMapper nameLookup;
    public final CodeMapper enabledCheck;
    public final String packageName;
    public final HashSet seenPackages;
    public final AppInfoMapper labelMapper;

    public AppCandidateMapper(CodeMapper nameLookup, CodeMapper enabledCheck, String packageName, HashSet seenPackages, AppInfoMapper labelMapper) {
        this.nameLookup = nameLookup;
        this.enabledCheck = enabledCheck;
        this.packageName = packageName;
        this.seenPackages = seenPackages;
        this.labelMapper = labelMapper;
    }

    @Override // Function1
    public final Object invoke(Object input) {
        String name = (String) this.nameLookup.invoke(input);

        Boolean enabled = (Boolean) this.enabledCheck.invoke(input);

        // add runs last, so a candidate rejected by an earlier test never marks its name as seen;
        // a name already in the set makes add return false and the candidate is dropped.
        if (!enabled || StringsKt.isBlank(name) ||
                name.equals(this.packageName) || !this.seenPackages.add(name))
            return null;

        String label = (String) this.labelMapper.invoke(input);

        label = StringsKt.trim(label).toString();

        // A label that trims to nothing, e.g. "   ", falls back to the package name, so every
        // entry has a non-empty display name.
        if (label.length() == 0)
            label = name;

        return new AppCatalogEntry(name, label, input);
    }
}
