/*
 * Checks how ConfigParser turns a preferences JSON object into an AndroidPerAppPolicy of a mode
 * and a package list, with the app's own package passed in as well. The expected policies show
 * that a missing app_rules gives GLOBAL with no packages, that listed packages keep their given
 * order, that the own package is dropped from a whitelist, and that a missing packages array reads
 * as empty. An unknown mode string throws.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import app.runtime.AndroidPerAppPolicy;
import app.runtime.PerAppMode;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    /**
     * The second argument is the app's own package; the whitelist case shows it being filtered out
     * of the rules.
     */
    private static AndroidPerAppPolicy parse(String preferences) throws Exception {
        return ConfigParser.parse(new JSONObject(preferences), "com.eldelio.client");
    }

    @Test
    public void parseReadsTheAppRules() throws Exception {
        assertEquals(new AndroidPerAppPolicy(PerAppMode.GLOBAL, Collections.emptyList()),
                parse("{\"lan_sharing_enabled\": true}"));
        assertEquals(new AndroidPerAppPolicy(PerAppMode.GLOBAL, Collections.singletonList("b.app")),
                parse("{\"app_rules\": {\"mode\": \"global\", \"packages\": [\"b.app\"]}}"));
        // The own package sits between the other two in the input and is left out, while z.app
        // stays ahead of a.app, so the list is not sorted.
        assertEquals(new AndroidPerAppPolicy(PerAppMode.WHITELIST, Arrays.asList("z.app", "a.app")),
                parse("{\"app_rules\": {\"mode\": \"whitelist\", \"packages\": [\"z.app\", \"com.eldelio.client\", \"a.app\"]}}"));
        assertEquals(new AndroidPerAppPolicy(PerAppMode.BLACKLIST, Collections.emptyList()),
                parse("{\"app_rules\": {\"mode\": \"blacklist\"}}"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void parseRefusesAnUnknownMode() throws Exception {
        parse("{\"app_rules\": {\"mode\": \"sometimes\", \"packages\": []}}");
    }
}
