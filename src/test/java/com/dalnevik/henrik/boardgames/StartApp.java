package com.dalnevik.henrik.boardgames;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (scripts/start.sh): starts the app under Robolectric as a phone would and
 * drives it with lines from standard input. Not a test: surefire does not pick it up.
 *
 * tap ID [N | ROW COL], type ID TEXT, pick TEXT, scroll ID N, back, wait MS, shot FILE.png, db get PATH,
 * db set PATH JSON, push KEY=VALUE ..., config KEY=VALUE ..., start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Runs run() through JUnit so the Robolectric runner sets up the Android environment the
        // app needs.
        Result result = new JUnitCore().run(Request.method(StartApp.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only when run() succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The KEY=VALUE pairs after the command's word; a value runs to the next KEY=, so it may hold spaces. */
    private static Map<String, String> pairs(String line) {
        Map<String, String> pairs = new HashMap<>();
        // Drops the command word, then splits only before a KEY= token: "push a=1 b=hello world"
        // gives a=1 and b="hello world".
        for (String pair : line.replaceFirst("^\\S+\\s*", "").split("\\s+(?=[^\\s=]+=)")) {
            String[] keyValue = pair.split("=", 2);
            // A piece without "=" maps to the empty string.
            pairs.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return pairs;
    }

    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver().launch();
        // The screen is printed once at launch and again after every line, so each command's
        // effect is visible.
        System.out.print(app.describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // The limit of 3 keeps typed text with spaces whole in words[2].
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap": {
                        // Counted without a limit: two words tap the first match, three the Nth,
                        // four a ROW COL cell.
                        String[] args = line.split("\\s+");
                        if (args.length == 4) app.tapCell(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                        else app.tap(app.find(args[1], args.length == 3 ? Integer.parseInt(args[2]) : 0));
                        break;
                    }
                    case "type":
                        app.type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "pick":
                        // Index 5 skips "pick " so the text may hold spaces.
                        app.pick(line.substring(5).trim());
                        break;
                    case "scroll":
                        app.scroll(words[1], Integer.parseInt(words[2]));
                        break;
                    case "push":
                        app.push(pairs(line));
                        break;
                    case "config":
                        app.config(pairs(line));
                        break;
                    case "start":
                        app.launch();
                        break;
                    case "back":
                        app.back();
                        break;
                    case "wait":
                        app.waitFor(Long.parseLong(words[1]));
                        break;
                    case "shot":
                        app.shot(words[1]);
                        break;
                    case "db":
                        // The limit of 4 keeps JSON with spaces whole; any word but "get" is taken
                        // as set.
                        String[] db = line.split("\\s+", 4);
                        if (db[1].equals("get")) System.out.println(app.dbGet(db[2]));
                        else app.dbSet(db[2], db[3]);
                        break;
                    default:
                        System.out.println("unknown command: " + words[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            System.out.print(app.describe());
        }
    }
}
