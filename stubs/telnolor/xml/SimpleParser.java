// Stand-in for the outside XML library's SimpleParser: hands the text on to the JDK's SAX parser.
package telnolor.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SimpleParser {

    private static final SAXParserFactory FACTORY = SAXParserFactory.newInstance();

    /**
     * Parses text that may hold several top-level elements into the handler. Malformed text stops
     * the parse quietly; the elements completed before the fault stay in the handler.
     */
    public void parse(DomBuilderHandler handler, String data) {
        try {
            FACTORY.newSAXParser().parse(new InputSource(new StringReader("<root>" + data + "</root>")), handler);
        } catch (Exception e) {
            // stop quietly, as the callers expect no exception
        }
    }
}
