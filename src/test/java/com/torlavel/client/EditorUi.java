package com.torlavel.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.torlavel.TestHost;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives the open screen through the console: a button by its label, a text box by its text. */
final class EditorUi {
    private static final Pattern BUTTON = Pattern.compile("button (\\d+): (.*)");
    private static final Pattern BOX = Pattern.compile("box \\d+ at (\\d+ \\d+): \"(.*)\"");

    private EditorUi() {}

    /** Clicks the first button labelled {@code label} (or {@code label} and more words). */
    static List<String> press(String label) {
        for (String line : TestHost.run("screen")) {
            Matcher m = BUTTON.matcher(line);
            if (m.find() && (m.group(2).equals(label) || m.group(2).startsWith(label + " "))) return TestHost.run("click " + m.group(1));
        }
        return fail("no button " + label);
    }

    /** Clicks the text box that holds {@code text} and types {@code typed} at its end. */
    static List<String> type(String text, String typed) {
        for (String line : TestHost.run("screen")) {
            Matcher m = BOX.matcher(line);
            if (m.find() && m.group(2).equals(text)) {
                TestHost.run("click " + m.group(1));
                return TestHost.run("type " + typed);
            }
        }
        return fail("no text box \"" + text + "\"");
    }
}
