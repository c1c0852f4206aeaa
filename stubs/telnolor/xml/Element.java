// Stand-in for the outside XML library's Element: a name, attributes, children and character
// data, with only the members this project calls. Character data holds XML text (escaped), and
// toString writes it as stored.
package telnolor.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();
    private String cdata;

    /**
     * The name is interned, so names may be compared with ==.
     */
    public Element(String name) {
        this.name = name.intern();
    }

    public Element(String name, String cdata) {
        this(name);
        this.cdata = cdata;
    }

    public String getName() {
        return name;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * Null when the attribute is absent.
     */
    public String getAttributeStaticStr(String key) {
        return attributes.get(key);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addChild(Element child) {
        children.add(child);
    }

    /**
     * Children in insertion order; an empty list when there are none.
     */
    public List<Element> getChildren() {
        return children;
    }

    public Element getChild(String name) {
        return getChild(name, null);
    }

    /**
     * First child of that name; a null xmlns matches any namespace. Null when there is none.
     */
    public Element getChild(String name, String xmlns) {
        for (Element child : children) {
            if (child.name.equals(name) && (xmlns == null || xmlns.equals(child.getAttributeStaticStr("xmlns")))) {
                return child;
            }
        }
        return null;
    }

    public String getCData() {
        return cdata;
    }

    public void setCData(String cdata) {
        this.cdata = cdata;
    }

    /**
     * The path starts with this element's own name. Null when a step is missing.
     */
    public String getCData(String[] path) {
        final Element found = findChild(path);
        return found == null ? null : found.cdata;
    }

    public String getChildCData(String[] path) {
        return getCData(path);
    }

    /**
     * Children of the element at the path, which starts with this element's own name; an empty
     * list when a step is missing.
     */
    public List<Element> getChildren(String[] path) {
        final Element found = findChild(path);
        return found == null ? Collections.emptyList() : found.children;
    }

    private Element findChild(String[] path) {
        Element current = path[0].equals(name) ? this : null;
        for (int i = 1; i < path.length && current != null; i++) {
            current = current.getChild(path[i]);
        }
        return current;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("<").append(name);
        attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(v).append('"'));
        if (children.isEmpty() && cdata == null) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        if (cdata != null) {
            sb.append(cdata);
        }
        children.forEach(sb::append);
        return sb.append("</").append(name).append('>').toString();
    }
}
