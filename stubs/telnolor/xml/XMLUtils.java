// Stand-in for the outside XML library's XMLUtils: escaping handed on to Apache Commons Text.
package telnolor.xml;

import org.apache.commons.text.StringEscapeUtils;

public class XMLUtils {

    public static String escape(String input) {
        return StringEscapeUtils.escapeXml10(input);
    }

    public static String unescape(String input) {
        return StringEscapeUtils.unescapeXml(input);
    }
}
