// Stands in for the user at the Dart UI: reads lines from standard input, plays them through the
// Harness (MainActivity and its services under Robolectric) and prints what comes back.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs Session once through JUnitCore, prints every failure's trace and exits with 1 on any
 * failure. Each input line that is neither blank nor starting with # is echoed after "> " and
 * split into at most three words. A RuntimeException while handling a line prints "bad line"
 * rather than ending the session.
 */
public final class RunExample {
    private static final String USAGE = "usage: <channel> <method> [json] | listen <channel> | cancel <channel> | pref <key> <json> | android <action> [words]";

    public static void main(String[] args) throws Exception {
        // Under exec:java the class path is the context loader's, but Robolectric reads java.class.path.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
            StringJoiner path = new StringJoiner(File.pathSeparator);
            for (URL url : loader.getURLs()) path.add(new File(url.toURI()).getPath());
            System.setProperty("java.class.path", path.toString());
        }
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = ShadowVpnServiceBuilder.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Harness harness = new Harness(System.out);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] p = line.split("\\s+", 3);
                try {
                    if (p.length < 2) System.out.println(USAGE);
                    else if (p[0].equals("listen")) harness.listen(p[1]);
                    else if (p[0].equals("cancel")) harness.cancel(p[1]);
                    else if (p[0].equals("android")) harness.android(line.split("\\s+", 2)[1]);
                    else if (p[0].equals("pref")) {
                        if (p.length < 3) System.out.println(USAGE);
                        else harness.pref(p[1], p[2]);
                    } else harness.call(p[0], p[1], Harness.argument(p[1], p.length > 2 ? p[2] : null));
                } catch (RuntimeException e) {
                    System.out.println("bad line: " + e.getMessage());
                }
            }
            harness.close();
        }
    }
}
