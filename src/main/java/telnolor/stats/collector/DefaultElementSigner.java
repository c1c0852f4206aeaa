/*
 * Wraps an XML element in a signature element that carries a timestamp and a Base64 keyed MAC, and
 * later checks such a wrapper and returns the element inside it. Signing and checking compute the
 * MAC the same way. The timestamp text is fed to a Mac from getMacInstance, followed by a
 * canonical text form of the element built by elementToBuffer. Signer and verifier must produce
 * identical bytes, so any change to the serialization, the prefix or the algorithm invalidates
 * signatures made before the change.
 */
package telnolor.stats.collector;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import telnolor.util.Base64;
import telnolor.xml.Element;

public class DefaultElementSigner implements ElementSigner {

    private static final Logger LOG = Logger.getLogger(DefaultElementSigner.class.toString());

    private final Key key;

    /**
     * Wraps the raw key bytes in a SecretKeySpec; the Mac from getMacInstance is initialised with
     * this key for both signing and checking.
     */
    public DefaultElementSigner(byte[] key) {
        this(new SecretKeySpec(key, "HmacSHA1"));
    }

    public DefaultElementSigner(Key key) {
        this.key = key;
    }

    @Override
    public Element sign(Element element) {
        try {
            // The timestamp is the current time in milliseconds as decimal text; any failure is
            // rethrown as an unchecked RuntimeException.
            return signElement(element, "" + System.currentTimeMillis());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element verify(Element element) throws SignatureException {
        // Only a signature element whose ver attribute is "1" is accepted. A SignatureException
        // passes through unchanged; any other failure, such as an unknown algorithm or a bad key,
        // is wrapped in one.
        if (element.getName().equals("signature")) {
            final String sigVer = element.getAttributeStaticStr("ver");
            try {
                if (sigVer != null && "1".equals(sigVer)) {
                    return verifyElement(element);
                } else {
                    throw new SignatureException("Unsupported signature version (" + sigVer + ")");
                }
            } catch (SignatureException ex) {
                throw ex;
            } catch (Exception e) {
                throw new SignatureException("Can't verify signature", e);
            }
        }
        throw new SignatureException("Unsupported element" + element.toString());
    }

    /**
     * The MAC input is "timestamp=", the timestamp text, a ';' byte, then the serialized element,
     * streamed straight into the Mac. Example: timestamp "1000" and <a y="2" x="1">t</a> give
     * timestamp=1000;<a x="1" y="2">t</a>.
     */
    String computeMac(Mac mac, Element element, String timestampStr) {
        mac.update("timestamp=".getBytes());
        mac.update(timestampStr.getBytes());
        mac.update((byte) ';');
        elementToBuffer(new Appender() {
            @Override
            public void append(CharSequence s) {
                mac.update(s.toString().getBytes());
            }
        }, element);

        return Base64.encode(mac.doFinal());
    }

    /**
     * Builds a signature element with ver=1 whose children are timestamp, object (holding the
     * original element) and signaturevalue, in that order. The MAC covers the element and the
     * timestamp, not this wrapper.
     */
    Element signElement(Element element, String timestampStr) {
        try {
            Mac mac = getMacInstance();
            mac.init(key);

            String encodedMac = computeMac(mac, element, timestampStr);

            Element signature = new Element("signature");
            signature.setAttribute("ver", "1");
            Element object = new Element("object");
            object.addChild(element);
            Element signatureValue = new Element("signaturevalue", encodedMac);
            Element timestamp = new Element("timestamp", timestampStr);
            signature.addChild(timestamp);
            signature.addChild(object);
            signature.addChild(signatureValue);

            return signature;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Signing and verifying both call this, so overriding it changes the algorithm for both.
     */
    protected Mac getMacInstance() throws NoSuchAlgorithmException {

        return Mac.getInstance("HmacSHA256");
    }

    /**
     * Children are written before the character data. An element with no children and null cdata
     * is written self-closing, so an empty-string cdata gives <a></a> instead of <a/>, and the two
     * forms give different MACs.
     */
    protected synchronized void elementToBuffer(Appender result, Element elem) {
        result.append("<");
        result.append(elem.getName());
        if (elem.getAttributes() != null) {

            // attributes are sorted so the serialized form is stable
            final ArrayList<String> attributeNames = new ArrayList<>();
            attributeNames.addAll(elem.getAttributes().keySet());
            Collections.sort(attributeNames);

            for (String k : attributeNames) {
                result.append(" ");
                result.append(k);
                result.append("=\"");
                result.append(elem.getAttributes().get(k));
                result.append("\"");
            }
        }
        final List<Element> children = elem.getChildren();
        if ((children == null || children.size() == 0) && elem.getCData() == null) {
            result.append("/>");
        } else {
            result.append(">");
            if (children != null) {
                for (Element child : elem.getChildren()) {
                    elementToBuffer(result, child);
                }
            }
            if (elem.getCData() != null) {
                result.append(elem.getCData());
            }
            result.append("</");
            result.append(elem.getName());
            result.append(">");
        }
    }

    private Element verifyElement(final Element element)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Only the first child of object is checked and returned, and the MAC is recomputed with
        // the timestamp text stored in the wrapper.
        final Element object = element.getChild("object", null);
        final List<Element> objChildren = object.getChildren();
        final Element el = objChildren.get(0);
        final String timestampStr = element.getChild("timestamp", null).getCData();
        final String signValueStr = element.getChild("signaturevalue", null).getCData();

        Mac mac = getMacInstance();
        mac.init(key);

        String encodedMac = computeMac(mac, el, timestampStr);

        // Compared as Base64 text in constant time, so both sides must use the same encoding.
        if (signValueStr != null && MessageDigest.isEqual(encodedMac.getBytes(), signValueStr.getBytes())) {
            LOG.log(Level.FINEST, "DefaultElementSigner, object: " + el + ", timestamp: " + timestampStr +
                                  ", signaturevalue: " + signValueStr);
        } else {
            // A null signaturevalue is treated the same as a mismatch.
            throw new SignatureException("Invalid MAC!");
        }

        return el;
    }

    /**
     * Lets elementToBuffer feed the Mac piece by piece instead of first building a whole string.
     */
    interface Appender {

        void append(CharSequence s);
    }
}
