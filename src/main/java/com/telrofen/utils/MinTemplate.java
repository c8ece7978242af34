/*
 * Fills a template by replacing {{name}} tags with values from a map, and keeps the text between
 * {{\if name}} and {{\endif}} only when that value is non-null and non-empty; conditions nest.
 */
package com.telrofen.utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MinTemplate {

    private MinTemplate() { }

    public static String applyTemplate(String template, Map<String, String> vars) {
        StringBuilder res = new StringBuilder();
        // COMMENTS mode ignores the literal spaces; group 1 is the tag word with its optional
        // backslash, and group 2 is the condition name.
        Pattern pattern = Pattern.compile("\\Q{{\\E \\W*?(\\\\?\\w+)\\W* (\\w+)? \\W* \\Q}}\\E", Pattern.COMMENTS);
        Matcher matcher = pattern.matcher(template);
        int start = 0;
        // Depth of open conditions from the first false one on. Text and values are emitted only
        // while it is 0.
        int skipDepth = 0;
        while (matcher.find()) {
            if (skipDepth == 0) {
                res.append(template.substring(start, matcher.start()));
            }
            String word = matcher.group(1);
            String name = matcher.group(2);
            if (word.equals("\\if")) {
                String condition = vars.get(name);
                // Inside a skipped block every \if deepens the count, so its matching \endif
                // closes it. For example, "a {{\if x}}b{{\endif}} c" with x empty gives "a  c".
                if (skipDepth > 0 || condition == null || condition.length() == 0) {
                    skipDepth++;
                }
            } else if (word.equals("\\endif")) {
                --skipDepth;
                // A stray \endif leaves the count at 0 rather than negative.
                skipDepth = Math.max(0, skipDepth);
            } else if (skipDepth == 0) {
                String value = vars.get(word);
                // An unknown name emits nothing, and its tag is still removed.
                if (value != null) {
                    res.append(value);
                }
            }
            start = matcher.end();
        }
        res.append(template.substring(start, template.length()));
        return res.toString();
    }
}
