/*
 * Checks how StatisticsData writes its report element, reads one back, and fails on a wrong root,
 * a wrong version, a missing counter or an empty domain. Helper methods build reports with known
 * values. The path constants start with the root name "statistics", and round trips are compared
 * through toString.
 */
package telnolor.stats.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;

class StatisticsDataTest {

    /**
     * Additional data that carries an installation id and a component version. Reading takes these
     * when the report has no id of its own.
     */
    private static final String ADDITIONAL = "<installation-id>id-1</installation-id>"
            + "<components><cmp><name>sess-man</name><cmpInfo><version>8.1</version></cmpInfo></cmp></components>";

    /**
     * The unchecked variant keeps helpers and lambdas free of the checked stringprep exception.
     */
    private static BareJID jid(String jid) {
        return BareJID.bareJIDInstanceNS(jid);
    }

    /**
     * Each counter gets a distinct value so a field written to the wrong place shows up. The
     * "default" vhost is one that writing leaves out.
     */
    private static StatisticsData report() {
        StatisticsData data = new StatisticsData(jid("example.org"));
        data.addVHosts(List.of(jid("a.org"), jid("default")));
        data.setUptime(129_600_000);
        data.setHeapUsed(2);
        data.setHeapMax(3);
        data.setClusterNodesCount(4);
        data.setUsersOnline(5);
        data.setUsersActive(6);
        data.setMaxSessionsToday(7);
        data.setMaxSessionsYesterday(8);
        data.setAdditionalData("a<b");
        return data;
    }

    /**
     * With the vhosts test1.com and test2.com, these values make isTestSDRequest true. The same
     * host twice makes it false.
     */
    private static StatisticsData sample(String... vHosts) {
        StatisticsData data = new StatisticsData(jid("example.com"));
        for (String vHost : vHosts) {
            data.addVHost(jid(vHost));
        }
        data.setUptime(10000);
        data.setHeapUsed(10485760);
        data.setHeapMax(104857600);
        data.setClusterNodesCount(4);
        data.setUsersOnline(1000);
        data.setUsersActive(100);
        return data;
    }

    @Test
    void writesReport() {
        StatisticsData data = report();
        // 129,600,000 ms is 1.5 days, which is reported as 1 whole day.
        assertEquals(1, data.getUptimeAsDays());
        Element el = data.toElement();
        assertEquals("1", el.getAttributeStaticStr("version"));
        assertEquals("example.org", el.getChild("domain").getCData());
        assertNull(el.getChild("installation_id"));
        assertNull(el.getChild("version"));
        // Only a.org is written as an item, because "default" is dropped.
        assertEquals(1, el.getChildren(StatisticsData.VHOSTS_ITEM_PATH).size());
        assertEquals("a.org", el.getCData(new String[]{"statistics", "vhosts", "item"}));
        assertEquals("129600000", el.getCData(StatisticsData.UPTIME_PATH));
        assertEquals("3", el.getCData(StatisticsData.HEAP_MAX_PATH));
        assertEquals("4", el.getCData(StatisticsData.CLUSTER_NODES_COUNT_PATH));
        assertEquals("6", el.getCData(StatisticsData.USERS_ACTIVE_PATH));
        assertEquals("8", el.getCData(StatisticsData.MAX_SESSIONS_YESTERDAY_PATH));
        // By default the additional data is escaped ("<" becomes "&lt;"). toElement(false) keeps
        // it as given.
        assertEquals("a&lt;b", el.getCData(StatisticsData.ADDITIONAL_DATA_PATH));
        assertEquals("a<b", data.toElement(false).getCData(StatisticsData.ADDITIONAL_DATA_PATH));

        // With no vhosts and no additional data, those elements are left out entirely.
        el = new StatisticsData(jid("example.org")).toElement();
        assertNull(el.getChild("vhosts"));
        assertNull(el.getChild("additional_data"));
        data.setInstallation_id("id-1");
        data.setInstallation_version("8.1");
        el = data.toElement();
        assertEquals("id-1", el.getCData(StatisticsData.INSTALLATION_ID_ELEM_NAME_PATH));
        assertEquals("8.1", el.getCData(StatisticsData.VERSION_ELEM_NAME_ELEM_NAME_PATH));
    }

    @Test
    void readsReport() throws Exception {
        StatisticsData data = report();
        data.setInstallation_id("id-2");
        StatisticsData read = StatisticsData.fromElement(data.toElement());
        // The read report must match the written one in every field toString shows, including the
        // installation id.
        assertEquals(data.toString(), read.toString());
    }

    @Test
    void recognisesSample() {
        assertTrue(sample("test1.com", "test2.com").isTestSDRequest());
        assertFalse(sample("test1.com", "test1.com").isTestSDRequest());
    }

    @Test
    void rejectsOtherRootsVersionsAndMissingCounters() {
        assertThrows(IllegalArgumentException.class, () -> StatisticsData.fromElement(new Element("stats")));
        Element el = report().toElement();
        el.setAttribute("version", "2");
        assertThrows(IllegalArgumentException.class, () -> StatisticsData.fromElement(el));
        Element noUptime = report().toElement();
        // Missing uptime text makes number parsing fail, so counters are required.
        noUptime.getChild("uptime").setCData(null);
        assertThrows(NumberFormatException.class, () -> StatisticsData.fromElement(noUptime));
        Element emptyDomain = report().toElement();
        // An empty domain cannot be prepared as a JID, so the stringprep exception comes through.
        emptyDomain.getChild("domain").setCData("");
        assertThrows(TelnolorStringprepException.class, () -> StatisticsData.fromElement(emptyDomain));
    }

    @Test
    void readsOptionalParts() throws Exception {
        Element el = report().toElement();
        // An unparsable timestamp reads as null rather than failing, and a missing max_today reads
        // as -1, while max_yesterday is still read.
        el.getChild("timestamp").setCData("yesterday");
        el.getChild("users").getChild("max_today").setCData(null);
        Element vHosts = el.getChild("vhosts");
        // A bracketed list "[b.org, c.org]" is split into two JIDs, but "d.org,e.org" without
        // brackets stays one JID. The "default" item is skipped, giving a.org, b.org, c.org,
        // d.org,e.org.
        vHosts.addChild(new Element("item", "[b.org, c.org]"));
        vHosts.addChild(new Element("item", "d.org,e.org"));
        vHosts.addChild(new Element("item", "default"));
        StatisticsData read = StatisticsData.fromElement(el);
        assertNull(read.getTimestamp());
        assertEquals(-1, read.getMaxSessionsToday());
        assertEquals(8, read.getMaxSessionsYesterday());
        assertEquals(List.of(jid("a.org"), jid("b.org"), jid("c.org"), jid("d.org,e.org")), read.getVHosts());
    }

    @Test
    void takesInstallationFromAdditionalDataWhereReportLacksIt() throws Exception {
        StatisticsData data = report();
        data.setAdditionalData(ADDITIONAL);
        StatisticsData read = StatisticsData.fromElement(data.toElement());
        assertEquals("id-1", read.getInstallation_id());
        assertEquals("8.1", read.getInstallation_version());

        // An installation id set on the report wins over the one in additional data, but the
        // version still comes from additional data.
        data.setInstallation_id("own");
        read = StatisticsData.fromElement(data.toElement());
        assertEquals("own", read.getInstallation_id());
        assertEquals("8.1", read.getInstallation_version());
    }
}
