// Stand-in for the outside XML library's DomBuilderHandler: builds Elements from SAX events and
// queues the top-level ones. Text and attribute values are stored escaped again, as Element holds
// XML text.
package telnolor.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DomBuilderHandler extends DefaultHandler {

    private final Queue<Element> parsedElements = new LinkedList<>();
    private final Deque<Element> open = new ArrayDeque<>();
    private final Deque<StringBuilder> texts = new ArrayDeque<>();

    public Queue<Element> getParsedElements() {
        return parsedElements;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // the first element is the wrapper SimpleParser puts around the text
        final Element element = new Element(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            element.setAttribute(attributes.getQName(i), XMLUtils.escape(attributes.getValue(i)));
        }
        open.push(element);
        texts.push(new StringBuilder());
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        texts.peek().append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        final Element element = open.pop();
        final String text = texts.pop().toString();
        if (!text.isEmpty()) {
            element.setCData(XMLUtils.escape(text));
        }
        if (open.size() == 1) {
            parsedElements.add(element);
        } else if (!open.isEmpty()) {
            open.peek().addChild(element);
        }
    }
}
