/*
 * Builds a statistics report for one domain, signs it with a shared key, and prints the envelope
 * as XML text. It then parses that text back, verifies the envelope and rebuilds the report from
 * the element it returns. Signing and verifying use the same signer and key, so the check passes
 * only if the printed text still matches what was signed.
 */
package telnolor.stats.collector.example;

import java.nio.charset.StandardCharsets;
import java.util.List;

import telnolor.stats.collector.DefaultElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SimpleParser;
import telnolor.xmpp.jid.BareJID;

/**
 * Builds a report, signs it, prints the envelope, then parses, verifies and reads it back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        StatisticsData data = new StatisticsData(BareJID.bareJIDInstance("example.org"));
        data.addVHosts(List.of(BareJID.bareJIDInstance("chat.example.org"), BareJID.bareJIDInstance("muc.example.org")));
        // Uptime is in milliseconds: 3 × 86,400 × 1,000 = 259,200,000, which is three days.
        data.setUptime(3 * 86400 * 1000L);
        data.setHeapUsed(50_000_000);
        data.setHeapMax(200_000_000);
        data.setClusterNodesCount(2);
        data.setUsersOnline(42);
        data.setUsersActive(17);
        // The report sets no installation id of its own, so reading it back takes the id from this
        // markup.
        data.setAdditionalData("<installation-id>inst-1234</installation-id>");

        DefaultElementSigner signer = new DefaultElementSigner("shared secret".getBytes(StandardCharsets.UTF_8));
        String text = signer.sign(data.toElement()).toString();
        System.out.println(text);

        DomBuilderHandler handler = new DomBuilderHandler();
        // The handler queues the top-level elements it parsed, and poll takes the first one, the
        // envelope. Malformed text yields null here.
        new SimpleParser().parse(handler, text);
        // verify throws SignatureException if the MAC does not match, and otherwise returns the
        // report element held inside the envelope.
        Element report = signer.verify(handler.getParsedElements().poll());
        System.out.println(StatisticsData.fromElement(report));
    }
}
