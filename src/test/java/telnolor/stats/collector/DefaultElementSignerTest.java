/*
 * Checks the envelope that DefaultElementSigner builds: a signature root with ver="1" and, in
 * order, the children timestamp, object (holding the signed element itself) and signaturevalue.
 * The MAC is recomputed independently to pin down the exact signed string. Further tests cover
 * verifying with another key form or MAC algorithm, a round trip through text, rejection of broken
 * or altered envelopes, and the dummy signer passing elements through.
 */
package telnolor.stats.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SimpleParser;
import telnolor.xmpp.jid.BareJID;

class DefaultElementSignerTest {

    private static final byte[] KEY = "secret".getBytes(StandardCharsets.UTF_8);

    private final DefaultElementSigner signer = new DefaultElementSigner(KEY);

    /**
     * Attributes are set y before x, and the element has both text and a child, so the signing
     * form can be seen to differ from toString. toString writes attributes in insertion order and
     * text before children.
     */
    private static Element element() {
        Element el = new Element("a", "text");
        el.setAttribute("y", "2");
        el.setAttribute("x", "1");
        el.addChild(new Element("b"));
        return el;
    }

    /**
     * Returns the first top-level element parsed, or null if nothing parsed.
     */
    private static Element parse(String text) {
        DomBuilderHandler handler = new DomBuilderHandler();
        new SimpleParser().parse(handler, text);
        return handler.getParsedElements().poll();
    }

    @Test
    void signsElement() throws Exception {
        Element el = element();
        Element envelope = signer.sign(el);
        assertEquals("signature", envelope.getName());
        assertEquals("1", envelope.getAttributeStaticStr("ver"));
        List<Element> children = envelope.getChildren();
        assertEquals(List.of("timestamp", "object", "signaturevalue"), children.stream().map(Element::getName).toList());
        // The object child holds the same instance that was passed in, not a copy.
        assertSame(el, children.get(1).getChildren().get(0));

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        // The signed string is "timestamp=" plus the timestamp text and ";", then the element with
        // attributes sorted by name and child elements before its text. For this element that
        // gives <a x="1" y="2"><b/>text</a>.
        byte[] expected = mac.doFinal(("timestamp=" + children.get(0).getCData() + ";<a x=\"1\" y=\"2\"><b/>text</a>")
                .getBytes(StandardCharsets.UTF_8));
        // The signaturevalue child holds the MAC bytes in standard Base64.
        assertEquals(Base64.getEncoder().encodeToString(expected), children.get(2).getCData());
    }

    @Test
    void verifiesEnvelope() throws Exception {
        Element el = element();
        Element envelope = signer.sign(el);
        // A signer built from a SecretKeySpec over the same bytes accepts this envelope, so both
        // constructors end up with the same HmacSHA256 key.
        assertSame(el, new DefaultElementSigner(new SecretKeySpec(KEY, "HmacSHA256")).verify(envelope));

        // Overriding getMacInstance changes the algorithm for both sign and verify.
        DefaultElementSigner sha1 = new DefaultElementSigner(KEY) {
            @Override
            protected Mac getMacInstance() throws java.security.NoSuchAlgorithmException {
                return Mac.getInstance("HmacSHA1");
            }
        };
        Element sha1Envelope = sha1.sign(el);
        assertSame(el, sha1.verify(sha1Envelope));
        // Same key, different algorithm: the HmacSHA256 signer computes another MAC and rejects
        // the envelope.
        assertThrows(SignatureException.class, () -> signer.verify(sha1Envelope));
    }

    @Test
    void verifiesReportParsedFromText() throws Exception {
        StatisticsData data = new StatisticsData(BareJID.bareJIDInstance("example.org"));
        // Quotes, apostrophes and an ampersand force escaping. The test passes only if the text
        // re-escaped after parsing equals what was signed.
        data.setAdditionalData("<installation-id a=\"'x'\">id & more</installation-id>");
        Element report = data.toElement();
        Element verified = signer.verify(parse(signer.sign(report).toString()));
        assertEquals(report.toString(), verified.toString());
    }

    @Test
    void rejectsBadEnvelopes() {
        // A bare element that is not an envelope is rejected.
        assertThrows(SignatureException.class, () -> signer.verify(element()));

        Element noVer = signer.sign(element());
        noVer.getAttributes().remove("ver");
        assertThrows(SignatureException.class, () -> signer.verify(noVer));

        Element changed = signer.sign(element());
        // Changing the signed content after signing fails the MAC comparison, which throws the
        // message checked below.
        changed.getChild("object").getChildren().get(0).setCData("other");
        SignatureException ex = assertThrows(SignatureException.class, () -> signer.verify(changed));
        assertEquals("Invalid MAC!", ex.getMessage());

        Element noObject = signer.sign(element());
        // Index 1 is the object child, so the envelope has nothing to verify.
        noObject.getChildren().remove(1);
        assertThrows(SignatureException.class, () -> signer.verify(noObject));
    }

    @Test
    void dummySignerPassesThrough() throws Exception {
        Element el = element();
        DummyElementSigner dummy = new DummyElementSigner();
        assertSame(el, dummy.sign(el));
        assertSame(el, dummy.verify(el));
    }
}
