/*
 * Passes elements through unchanged in both directions, so nothing is signed or checked.
 */
package telnolor.stats.collector;

import telnolor.xml.Element;

public class DummyElementSigner implements ElementSigner {

    @Override
    public Element sign(Element element) {
        return element;
    }

    @Override
    public Element verify(Element element) throws SignatureException {
        return element;
    }
}
