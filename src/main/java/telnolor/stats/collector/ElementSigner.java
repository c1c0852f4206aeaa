/*
 * Contract for wrapping an element in a signature and for unwrapping it after the check.
 */
package telnolor.stats.collector;

import telnolor.xml.Element;

public interface ElementSigner {

    Element sign(Element element);

    Element verify(Element element) throws SignatureException;
}
