/*
 * Holds three static conversions that share no state apart from PerAppMode.sharedCache. parse
 * reads the per-app routing rules from the preferences JSON into an AndroidPerAppPolicy and
 * memoises the result in that cache. presentationFor maps a service phase to the quick settings
 * tile's availability and status string. drawableToBytes renders a drawable into PNG bytes.
 */
package app.config;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import app.runtime.AndroidPerAppPolicy;
import app.runtime.PerAppMode;
import app.runtime.QuickTilePresentation;
import app.runtime.ServicePhase;
import app.runtime.TileAvailability;

import com.eldelio.client.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConfigParser {
    /**
     * Reads "app_rules": {"mode": "global"|"whitelist"|"blacklist", "packages": [...]}. Missing rules
     * mean GLOBAL with no packages; the own package is left out and the order kept.
     */
    public static AndroidPerAppPolicy parse(JSONObject preferences, String ownPackage) {
        JSONObject rules = preferences.optJSONObject("app_rules");
        // The key is the own package plus the rules' JSON text, so the same rules for the same
        // package hit the cache; with no rules the text is null, giving a key such as pkg, a
        // newline, then null.
        String key = ownPackage + "\n" + rules;
        AndroidPerAppPolicy cached = PerAppMode.sharedCache.get(key);
        if (cached != null) {
            return cached;
        }
        PerAppMode mode;
        ArrayList<String> packages = new ArrayList<>();
        if (rules == null) {
            mode = PerAppMode.GLOBAL;
        } else {
            // A missing mode counts as global; any other unknown text throws before anything is
            // cached.
            String name = rules.optString("mode", "global");
            switch (name) {
                case "global":
                    mode = PerAppMode.GLOBAL;
                    break;
                case "whitelist":
                    mode = PerAppMode.WHITELIST;
                    break;
                case "blacklist":
                    mode = PerAppMode.BLACKLIST;
                    break;
                default:
                    throw new IllegalArgumentException("无效的应用规则模式：" + name);
            }
            JSONArray list = rules.optJSONArray("packages");
            // A missing packages array leaves the list empty; duplicates are kept and only entries
            // equal to ownPackage are dropped, so [a, own, a] yields [a, a].
            for (int i = 0; list != null && i < list.length(); i++) {
                String packageName = list.optString(i);
                if (!packageName.equals(ownPackage)) {
                    packages.add(packageName);
                }
            }
        }
        // The list is wrapped as unmodifiable because this same policy object is returned to every
        // later caller with this key.
        AndroidPerAppPolicy policy = new AndroidPerAppPolicy(mode, Collections.unmodifiableList(packages));
        PerAppMode.sharedCache.put(key, policy);
        return policy;
    }

    /** The tile shows the same status text as the notification. */
    public static QuickTilePresentation presentationFor(ServicePhase phase) {
        // STARTING and STOPPING both make the tile unavailable, so it cannot be toggled
        // mid-transition; any other phase throws.
        switch (phase) {
            case RUNNING:
                return new QuickTilePresentation(TileAvailability.ACTIVE, R.string.vpn_status_running);
            case STOPPED:
                return new QuickTilePresentation(TileAvailability.INACTIVE, R.string.vpn_status_stopped);
            case STARTING:
                return new QuickTilePresentation(TileAvailability.UNAVAILABLE, R.string.vpn_status_starting);
            case STOPPING:
                return new QuickTilePresentation(TileAvailability.UNAVAILABLE, R.string.vpn_status_stopping);
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /** The drawable drawn at its own size (at least 1x1) as PNG bytes. */
    public static byte[] drawableToBytes(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, and Math.max raises that to 1 so
        // createBitmap gets a valid size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are set to the whole bitmap so that the drawing fills it.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect; the bitmap is recycled once its
        // bytes are in the stream.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
