/*
 * Drives the app under Robolectric from a script. run starts the activity and the tile, then reads
 * the session file line by line. For each line it calls perform, then pump to drain executors and
 * deliver started intents, then report to print the status, notification, tile and VPN. The
 * networks, live and told fields track simulated networks so that callbacks registered later still
 * hear of networks already up. Reply prints each channel answer.
 */
package com.eldelio.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.quicksettings.Tile;

import app.common.ExceptionLogger;
import app.runtime.ServicePhase;
import app.runtime.TunServiceStatus;

import channel.ResultCallback;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowBridge;
import shadows.ShadowVpnBuilder;

/**
 * The program's start under Robolectric: launches MainActivity, binds the quick settings tile and
 * plays the Dart side and the system from a session file (-Dsession=FILE; README lists the lines).
 * The intents the app starts reach TunService and MainActivity as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionRunner {
    Application app;
    ActivityController<MainActivity> activity;
    ServiceController<TunService> tun;
    QuickSettingsTileService tile;
    /**
     * Counts the startCommand calls, so each delivered service intent gets a new start id.
     */
    int startId;
    /**
     * Maps each script network id to one Network object, created on first use.
     */
    final Map<String, Network> networks = new HashMap<>();
    /** Networks up now, and the callbacks already told of them. */
    final Map<Network, NetworkCapabilities> live = new HashMap<>();
    final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A non-null prepare result means VPN permission is not yet granted, so the app must first
        // show the confirm dialog; vpn-permission allow clears it.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        tile = Robolectric.buildService(QuickSettingsTileService.class).create().get();
        // Starting to listen lets the tile set its first state before the initial report.
        tile.onStartListening();
        System.out.println("> launch");
        report();
        // The path comes from the session system property and defaults to the example file; blank
        // lines and lines starting with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "examples/session.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The first word is the verb and the text after the first space is the rest: app
                // pkg.a launcher user Files gives verb app and rest pkg.a launcher user Files. An
                // exception from a bad line is printed, and the script goes on, still pumping and
                // reporting.
                perform(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
            } catch (Exception e) {
                System.out.println("  line not understood: " + e.getMessage());
            }
            pump();
            report();
        }
    }

    void perform(String verb, String rest) throws Exception {
        // An empty rest gives no words, so a verb that needs words throws an index error, which is
        // printed as line not understood.
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "call":
                String method = words[0];
                String text = rest.substring(method.length()).trim();
                // setPreferences takes its JSON as text, as the Dart side sends it.
                Object arguments = method.equals("setPreferences") ? text
                        : text.isEmpty() ? null : ExceptionLogger.jsonValue(new JSONTokener(text).nextValue());
                // For methods other than setPreferences, the text is parsed as JSON and converted
                // by jsonValue, and empty text passes null. The call goes through the activity's
                // channel handler with a Reply that prints the answer.
                activity.get().invokeMethod(activity.get().channelName, method, arguments, new Reply());
                return;
            case "vpn-permission":
                // Takes the next activity started for a result, which is expected to be the VPN
                // confirm dialog.
                ShadowActivity.IntentForResult dialog = shadowOf(activity.get()).getNextStartedActivityForResult();
                if (dialog == null) {
                    System.out.println("  no permission dialog is showing");
                    return;
                }
                boolean allow = words[0].equals("allow");
                if (allow) {
                    // Clearing the prepare result makes later prepare calls report that permission
                    // is already granted.
                    ShadowVpnService.setPrepareResult(null);
                }
                // The dialog's result goes back to the activity as if the user had answered it.
                shadowOf(activity.get()).receiveResult(dialog.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                return;
            case "app":
                // The words are the package, launcher or not, system or not, then a label that may
                // hold spaces: app pkg.a launcher system Files.
                install(words[0], words[1].equals("launcher"), words[2].equals("system") ? ApplicationInfo.FLAG_SYSTEM : 0, true,
                        String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
                return;
            case "network":
                // The form is network EVENT ID FLAGS, where the event is appear, change or lost.
                network(words[0], words[1], Arrays.asList(words).subList(2, words.length));
                return;
            case "tile-click":
                // Any rest other than locked clicks the tile on an unlocked device.
                shadowOf(tile).setLocked(rest.equals("locked"));
                tile.onClick();
                return;
            case "revoke":
                if (tun != null) {
                    // A revoke only reaches a service that has already been started.
                    tun.get().onRevoke();
                }
                return;
            case "drop":
                ShadowBridge.dropConnection(rest);
                return;
            case "wait":
                // Waits at most ten seconds, pumping every 100 ms, while busy reports work still
                // in flight.
                long deadline = System.currentTimeMillis() + 10000;
                while (busy() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100);
                    pump();
                }
                return;
            default:
                // Unknown verbs throw, so the line is printed as not understood.
                throw new IllegalArgumentException(verb);
        }
    }

    /** Until a start or stop has finished, a network change is applied and a dropped connection noticed. */
    boolean busy() {
        // A RUNNING phase still counts as busy while the bridge shadow holds a stop reason the
        // status poll has not acted on yet; so does an unfinished network update.
        ServicePhase phase = TunService.state.getPhase();
        return phase == ServicePhase.STARTING || phase == ServicePhase.STOPPING
                || (phase == ServicePhase.RUNNING && !ShadowBridge.stoppedReason.isEmpty())
                || (tun != null && tun.get().networkUpdateFuture != null && !tun.get().networkUpdateFuture.isDone());
    }

    /** Installs an app, with a launcher entry or without. */
    static ApplicationInfo install(String packageName, boolean launcher, int flags, boolean enabled, String label) {
        // The label is set as a non-localized label, so no string resource is needed to show it.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        info.flags = flags;
        info.enabled = enabled;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(packageInfo);
        // Only launcher apps get a resolve entry for MAIN with LAUNCHER, so a query for launchable
        // activities returns them and no others.
        if (launcher) {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = packageName;
            resolveInfo.activityInfo.name = packageName + ".Main";
            resolveInfo.activityInfo.applicationInfo = info;
            shadowOf(packageManager).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
        }
        return info;
    }

    void network(String event, String id, List<String> flags) {
        // Script ids must parse as integers, and the same id always reuses the same Network.
        Network network = networks.computeIfAbsent(id, key -> ShadowNetwork.newInstance(Integer.parseInt(key)));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Each network gets exactly one transport: ethernet wins over cellular, and wifi is used
        // when neither flag is given.
        shadowOf(capabilities).addTransportType(flags.contains("ethernet") ? NetworkCapabilities.TRANSPORT_ETHERNET
                : flags.contains("cellular") ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
        // Every simulated network is marked as not a VPN.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        if (flags.contains("validated")) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        if (flags.contains("internet")) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // A lost network has its capabilities cleared, so later lookups no longer see it.
        shadowOf(connectivity).setNetworkCapabilities(network, event.equals("lost") ? null : capabilities);
        if (event.equals("lost")) {
            live.remove(network);
        } else {
            live.put(network, capabilities);
        }
        // Callbacks registered now hear the event at once: appear sends onAvailable then
        // onCapabilitiesChanged, change sends only the latter, and any other event sends onLost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            switch (event) {
                case "appear":
                    callback.onAvailable(network);
                    callback.onCapabilitiesChanged(network, capabilities);
                    break;
                case "change":
                    callback.onCapabilitiesChanged(network, capabilities);
                    break;
                default:
                    callback.onLost(network);
            }
        }
        // Marking these callbacks as told stops tellNewCallbacks from replaying the live networks
        // to them.
        told.addAll(shadowOf(connectivity).getNetworkCallbacks());
    }

    /** As Android does, a newly registered callback hears of the networks that are up. */
    void tellNewCallbacks() {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Set.add returns true only for a callback not seen before, so each callback gets the
            // replay once.
            if (told.add(callback)) {
                for (Map.Entry<Network, NetworkCapabilities> network : live.entrySet()) {
                    callback.onAvailable(network.getKey());
                    callback.onCapabilitiesChanged(network.getKey(), network.getValue());
                }
            }
        }
    }

    /** Runs what is queued and delivers the intents the app started, until all is quiet. */
    void pump() throws Exception {
        // Four rounds let work posted by one step, such as a service start that queues more tasks,
        // run in a later round.
        for (int i = 0; i < 4; i++) {
            MainActivity main = activity.get();
            for (ExecutorService executor : new ExecutorService[]{main.bridgeExecutor, main.catalogExecutor, TunService.executor}) {
                if (!executor.isShutdown()) {
                    // Waiting on an empty submitted task lets earlier queued work proceed;
                    // shut-down executors are skipped because submit would reject the task.
                    executor.submit(() -> { }).get();
                }
            }
            // Runs the work posted to the main looper, such as notification and listener tasks.
            shadowOf(Looper.getMainLooper()).idle();
            tellNewCallbacks();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (tun == null) {
                    // The service is created on its first start and then reused; each later intent
                    // is another startCommand.
                    tun = Robolectric.buildService(TunService.class, intent).create();
                }
                tun.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent for MainActivity goes to the existing activity as a new intent; any
                // other intent is only printed.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    System.out.println("  MainActivity opened");
                    activity.newIntent(intent);
                } else {
                    System.out.println("  system dialog shown: " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName()));
                }
            }
            // A service that stopped itself is destroyed and forgotten, so the next start intent
            // creates a new one.
            if (tun != null && shadowOf(tun.get()).isStoppedBySelf()) {
                tun.destroy();
                tun = null;
                System.out.println("  TunService stopped itself");
            }
        }
    }

    void report() {
        TunServiceStatus status = ExceptionLogger.currentStatus();
        // An empty error string prints nothing after the phase.
        System.out.println("  service: " + status.phase + (status.error.isEmpty() ? "" : ", error: " + status.error));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // When no notification is posted, the last foreground one is used while the service still
        // keeps it in the foreground.
        if (notification == null && tun != null && !shadowOf(tun.get()).isForegroundStopped()) {
            notification = shadowOf(tun.get()).getLastForegroundNotification();
        }
        System.out.println("  notification: " + (notification == null ? "none"
                : notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (notification.actions == null ? "" : " [" + notification.actions[0].title + "]")));
        Tile qsTile = tile.getQsTile();
        // Indexed by the tile's state value: 0 is unavailable, 1 inactive and 2 active.
        String[] states = {"unavailable", "inactive", "active"};
        System.out.println("  tile: " + states[qsTile.getState()] + ", " + qsTile.getLabel() + ", " + qsTile.getSubtitle());
        ShadowVpnBuilder vpn = ShadowVpnBuilder.established;
        // A VPN counts as up only while the established builder's descriptor is still valid.
        if (vpn == null || !vpn.descriptor.getFileDescriptor().valid()) {
            System.out.println("  vpn: none");
        } else {
            System.out.println("  vpn: addresses " + vpn.addresses + ", routes " + vpn.routes + ", dns " + vpn.dnsServers
                    + ", mtu " + vpn.mtu + ", allowed " + vpn.allowedApplications + ", disallowed " + vpn.disallowedApplications
                    + ", underlying " + (tun == null || tun.get().underlyingNetwork == null ? "default" : tun.get().underlyingNetwork.network));
        }
    }

    /** Prints the answer to one channel call when it comes. */
    static final class Reply implements ResultCallback {
        @Override
        public void success(Object result) {
            // A non-empty list whose first element is a map is taken to be the app catalog and
            // printed one app per line.
            System.out.println("  reply: " + (result instanceof List && ((List<?>) result).size() > 0 && ((List<?>) result).get(0) instanceof Map
                    ? catalog((List<?>) result) : String.valueOf(result)));
        }

        @Override
        public void error(String code, String message, Object details) {
            System.out.println("  reply: error " + code + ", " + message + ", " + details);
        }

        @Override
        public void notImplemented() {
            System.out.println("  reply: not implemented");
        }

        /** Icons are shown by size. */
        static String catalog(List<?> apps) {
            StringBuilder out = new StringBuilder();
            for (Object app : apps) {
                Map<?, ?> entry = (Map<?, ?>) app;
                Object icon = entry.get("icon");
                // Icon bytes are shown as their length, or as none when the entry carries no icon.
                out.append("\n    ").append(entry.get("package_name")).append(" \"").append(entry.get("name"))
                        .append("\" system=").append(entry.get("is_system"))
                        .append(" icon=").append(icon == null ? "none" : ((byte[]) icon).length + " bytes");
            }
            return out.toString();
        }
    }
}
