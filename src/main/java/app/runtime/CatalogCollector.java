package app.runtime;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Turns an AppCatalogEntry into the map the Dart side reads. Icons share one byte budget: an icon
 * is sent only while it fits in what is left, and then uses that much of it.
 */
public final class CatalogCollector implements Function1 {
    public final Ref.IntRef budget;
    public final AppInfoMapper iconMapper;
    public final AppSelectionFilter systemFilter;

    public CatalogCollector(Ref.IntRef budget, AppInfoMapper iconMapper, AppSelectionFilter systemFilter) {
        this.budget = budget;
        this.iconMapper = iconMapper;
        this.systemFilter = systemFilter;
    }

    @Override
    public final Object invoke(Object input) {
        AppCatalogEntry entry = (AppCatalogEntry) input;
        byte[] icon = (byte[]) iconMapper.invoke(entry.candidate);
        if (icon != null && icon.length <= budget.element) {
            budget.element -= icon.length;
        } else {
            icon = null;
        }
        LinkedHashMap<String, Object> app = new LinkedHashMap<>();
        app.put("package_name", entry.packageName);
        app.put("name", entry.name);
        app.put("icon", icon);
        app.put("is_system", systemFilter.invoke(entry.candidate));
        return app;
    }
}
