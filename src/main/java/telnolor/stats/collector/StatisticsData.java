/*
 * Holds one statistics report from a server and converts it to and from a statistics element.
 * fromElement checks the format version, reads each value by a path from the root element name and
 * fills a new instance. When the installation id or version is missing, it looks for them inside
 * the parsed additional data. toElement writes the same layout back, so the two must change
 * together. A shared SimpleDateFormat formats and parses the timestamp under its own lock, and
 * virtual hosts pass through addVHost, which drops the one named default.
 */
package telnolor.stats.collector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SimpleParser;
import telnolor.xml.XMLUtils;
import telnolor.xmpp.jid.BareJID;

public class StatisticsData {

    private static final Logger LOG = Logger.getLogger(StatisticsData.class.getCanonicalName());
    private static final String ROOT_ELEM_NAME = "statistics";
    private static final String TIMESTAMP_ELEM_NAME = "timestamp";
    /**
     * Each path begins with the root element name because getCData and getChildCData walk from the
     * element they are called on, here the statistics root.
     */
    public static final String[] TIMESTAMP_PATH = {ROOT_ELEM_NAME, TIMESTAMP_ELEM_NAME};
    private static final String DOMAIN_ELEM_NAME = "domain";
    public static final String[] DOMAIN_PATH = {ROOT_ELEM_NAME, DOMAIN_ELEM_NAME};
    private static final String INSTALLATION_ID_ELEM_NAME = "installation_id";
    public static final String[] INSTALLATION_ID_ELEM_NAME_PATH = {ROOT_ELEM_NAME, INSTALLATION_ID_ELEM_NAME};
    private static final String INSTALLATION_ID_ALT_ELEM_NAME = "installation-id";
    static final String[] INSTALLATION_ID_ALT_ELEM_NAME_PATH = {INSTALLATION_ID_ALT_ELEM_NAME};
    private static final String VERSION_ELEM_NAME = "version";
    public static final String[] VERSION_ELEM_NAME_ELEM_NAME_PATH = {ROOT_ELEM_NAME, VERSION_ELEM_NAME};
    private static final String VHOSTS_ELEM_NAME = "vhosts";
    public static final String[] VHOSTS_ITEM_PATH = {ROOT_ELEM_NAME, VHOSTS_ELEM_NAME};
    private static final String UPTIME_ELEM_NAME = "uptime";
    public static final String[] UPTIME_PATH = {ROOT_ELEM_NAME, UPTIME_ELEM_NAME};
    private static final String HEAP_ELEM_NAME = "heap";
    private static final String ITEM_ELEM_NAME = "item";
    private static final String MAX_ELEM_NAME = "max";
    public static final String[] HEAP_MAX_PATH = {ROOT_ELEM_NAME, HEAP_ELEM_NAME, MAX_ELEM_NAME};
    private static final String USED_ELEM_NAME = "used";
    public static final String[] HEAP_USED_PATH = {ROOT_ELEM_NAME, HEAP_ELEM_NAME, USED_ELEM_NAME};
    private static final String USERS_ELEM_NAME = "users";
    private static final String ONLINE_ELEM_NAME = "online";
    public static final String[] USERS_ONLINE_PATH = {ROOT_ELEM_NAME, USERS_ELEM_NAME, ONLINE_ELEM_NAME};
    private static final String ACTIVE_ELEM_NAME = "active";
    public static final String[] USERS_ACTIVE_PATH = {ROOT_ELEM_NAME, USERS_ELEM_NAME, ACTIVE_ELEM_NAME};
    private static final String CLUSTER_ELEM_NAME = "cluster";
    private static final String NODES_COUNT_ELEM_NAME = "nodes_count";
    public static final String[] CLUSTER_NODES_COUNT_PATH = {ROOT_ELEM_NAME, CLUSTER_ELEM_NAME, NODES_COUNT_ELEM_NAME};
    private static final String ADDITIONAL_DATA_ELEM_NAME = "additional_data";
    public static final String[] ADDITIONAL_DATA_PATH = {ROOT_ELEM_NAME, ADDITIONAL_DATA_ELEM_NAME};
    private static final String MAX_TODAY_ELEM_NAME = "max_today";
    public static final String[] MAX_SESSIONS_TODAY_PATH = {ROOT_ELEM_NAME, USERS_ELEM_NAME, MAX_TODAY_ELEM_NAME};
    private static final String MAX_YESTERDAY_ELEM_NAME = "max_yesterday";
    public static final String[] MAX_SESSIONS_YESTERDAY_PATH = {ROOT_ELEM_NAME, USERS_ELEM_NAME,
                                                                MAX_YESTERDAY_ELEM_NAME};
    /**
     * SimpleDateFormat keeps mutable state, so every use in this class locks on this shared
     * instance. The pattern includes milliseconds and a numeric zone offset.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * The format version that toElement writes and the only one fromElement accepts; being static,
     * it is shared by all instances.
     */
    protected static int VERSION = 1;

    /**
     * Throws IllegalArgumentException for a wrong root name or version. A missing or non-numeric
     * version attribute makes Integer.parseInt throw NumberFormatException first.
     */
    public static StatisticsData fromElement(final Element el) throws TelnolorStringprepException {
        LOG.log(Level.FINEST, "element = " + el);
        if (el.getName() != ROOT_ELEM_NAME) {
            throw new IllegalArgumentException("Invalid element passed, elem = " + el.toString());
        }
        final int version = Integer.parseInt(el.getAttributeStaticStr("version"));
        if (version != VERSION) {
            throw new IllegalArgumentException("Invalid version, expected " + VERSION + " got " + version);
        }
        LOG.log(Level.FINEST, "version = " + version);

        BareJID domain = null;
        // The domain is optional and stays null when it is absent.
        String domainStr = el.getChildCData(DOMAIN_PATH);
        if (domainStr != null) {
            domain = BareJID.bareJIDInstance(domainStr);
        }
        LOG.log(Level.FINEST, "domain = " + domain);

        String tsStr = el.getChildCData(TIMESTAMP_PATH);
        Date timestamp = null;
        // Missing or unparsable timestamp text leaves the timestamp null instead of failing the whole report.
        synchronized (DATE_FORMAT) {
            try {
                timestamp = tsStr == null ? null : DATE_FORMAT.parse(tsStr);
            } catch (ParseException ex) {
                timestamp = null;
            }
        }
        LOG.log(Level.FINEST, "timestamp = " + timestamp);

        StatisticsData result = new StatisticsData(domain, timestamp);

        List<Element> vHostsValue = el.getChildren(VHOSTS_ITEM_PATH);
        LOG.log(Level.FINEST, "vhosts = " + vHostsValue);
        // Each vhost item may hold one name or a bracketed list. Example: "[a.com, b.com]" loses
        // its brackets and contains both a comma and a space, so it is split on commas and trimmed
        // into a.com and b.com. Every name goes through addVHost, which drops default.
        for (Element item : vHostsValue) {
            String value = item.getCData();
            if (value.startsWith("[") && value.endsWith("]")) {
                value = value.substring(1, value.length() - 1);
            }
            if (value.contains(",") && value.contains(" ")) {
                String[] vHostsList = value.split(",");
                for (String vH : vHostsList) {
                    result.addVHost(BareJID.bareJIDInstance(vH.trim()));
                }
            } else {
                result.addVHost(BareJID.bareJIDInstance(value));
            }
        }
        LOG.log(Level.FINEST, "data.vhosts = " + result.vHosts);

        // These six values are required: a missing element gives null text, and Long.parseLong or
        // Integer.parseInt then throws NumberFormatException.
        result.uptime = Long.parseLong(el.getCData(UPTIME_PATH));
        result.heapUsed = Long.parseLong(el.getCData(HEAP_USED_PATH));
        result.heapMax = Long.parseLong(el.getCData(HEAP_MAX_PATH));
        result.clusterNodesCount = Integer.parseInt(el.getCData(CLUSTER_NODES_COUNT_PATH));
        result.usersOnline = Long.parseLong(el.getCData(USERS_ONLINE_PATH));
        result.usersActive = Long.parseLong(el.getCData(USERS_ACTIVE_PATH));
        // Reverses the XMLUtils.escape applied by toElement(true).
        result.additionalData = el.getCData(ADDITIONAL_DATA_PATH);
        if (result.additionalData != null) {
            result.additionalData = XMLUtils.unescape(result.additionalData);
        }

        result.installationId = el.getCData(INSTALLATION_ID_ELEM_NAME_PATH);
        result.installationVersion = el.getCData(VERSION_ELEM_NAME_ELEM_NAME_PATH);

        // fall back to values embedded in the additional data
        if ((result.installationId == null || result.installationVersion == null) && result.additionalData != null) {
            // The additional data is parsed only when a value is still missing, using the single
            // static PARSER.
            DomBuilderHandler domHandler = new DomBuilderHandler();
            PARSER.parse(domHandler, result.additionalData);

            Queue<Element> elements = domHandler.getParsedElements();
            if (!elements.isEmpty()) {
                if (result.installationId == null) {
                    findInstallationIdElement(elements)
                            .ifPresent(element -> result.installationId = element.getCData());
                }

                if (result.installationVersion == null) {
                    findSessionManagerVersion(elements)
                            .ifPresent(sessionManagerVersion -> result.installationVersion = sessionManagerVersion);
                }
            }
        }

        // Both counters are optional; -1 marks a missing value, distinct from a real count of 0.
        String maxSessionsTodayStr = el.getCData(MAX_SESSIONS_TODAY_PATH);
        result.maxSessionsToday = maxSessionsTodayStr == null ? -1 : Long.parseLong(maxSessionsTodayStr);
        String maxSessionsYesterdayStr = el.getCData(MAX_SESSIONS_YESTERDAY_PATH);
        result.maxSessionsYesterday = maxSessionsYesterdayStr == null ? -1 : Long.parseLong(maxSessionsYesterdayStr);

        return result;
    }

    /**
     * Searches the children of any top-level components element for one whose name child reads
     * sess-man, then reads cmpInfo/version beneath it. The path starts with that child's own name,
     * as getCData expects. The result is empty when no such child exists.
     */
    private static Optional<String> findSessionManagerVersion(Queue<Element> elements) {
        return elements.stream()
                .filter(e -> "components".equals(e.getName()))
                .flatMap(e -> e.getChildren().stream())
                .filter(e -> e.getChild("name").getCData().equals("sess-man"))
                .findAny()
                .map(e -> e.getCData(new String[]{e.getName(), "cmpInfo", "version"}));
    }

    /**
     * Checks only the elements in the queue, not their descendants, and takes the first one named
     * installation-id.
     */
    private static Optional<Element> findInstallationIdElement(Queue<Element> elements) {
        return elements.stream()
                .filter(e -> INSTALLATION_ID_ALT_ELEM_NAME.equals(e.getName()))
                .findFirst();
    }

    /**
     * addVHost compares each vhost against this one and skips it, so the placeholder never reaches
     * the list or the output.
     */
    private static final BareJID DEFAULT_VHOST = BareJID.bareJIDInstanceNS("default");
    /**
     * A single parser shared by every fromElement call.
     */
    private static final SimpleParser PARSER = new SimpleParser();

    /**
     * Final and possibly null; when it is null, toElement omits the domain element.
     */
    private final BareJID domain;
    private Date timestamp;
    private String additionalData;
    private int clusterNodesCount;
    private long heapMax;
    private long heapUsed;
    private long maxSessionsToday;
    private long maxSessionsYesterday;
    private long uptime;
    private long usersActive;
    private long usersOnline;
    private String installationId = null;
    private String installationVersion = null;
    /**
     * Filled only through addVHost; it keeps insertion order and duplicates.
     */
    private List<BareJID> vHosts;

    /**
     * Stamps the report with the current time.
     */
    public StatisticsData(BareJID domain) {
        this(domain, new Date());
    }

    /**
     * Used by fromElement, where the timestamp is null if its text was missing or unparsable.
     */
    private StatisticsData(BareJID domain, Date timestamp) {
        this.domain = domain;
        this.timestamp = timestamp;
        this.vHosts = new ArrayList<BareJID>();
    }

    /**
     * Returns the static format version, which is the same for every instance.
     */
    public int getVersion() {
        return VERSION;
    }

    public BareJID getDomain() {
        return domain;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A read-only view over the live list, so later addVHost calls show through it.
     */
    public List<BareJID> getVHosts() {
        return Collections.unmodifiableList(vHosts);
    }

    public void addVHost(BareJID vHost) {
        if (!DEFAULT_VHOST.equals(vHost)) {
            vHosts.add(vHost);
        }
    }

    /**
     * A null collection is ignored; each element goes through addVHost and its default filter.
     */
    public void addVHosts(Collection<BareJID> vHosts) {
        if (vHosts != null) {
            vHosts.forEach(this::addVHost);
        }
    }

    public long getUptime() {
        return uptime;
    }

    /**
     * Integer division by 86,400,000 milliseconds per day drops the fraction: 129,600,000 (one and
     * a half days) gives 1.
     */
    public long getUptimeAsDays() {
        return uptime / (86400 * 1000);
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public long getHeapUsed() {
        return heapUsed;
    }

    public void setHeapUsed(long heapUsed) {
        this.heapUsed = heapUsed;
    }

    public long getHeapMax() {
        return heapMax;
    }

    public void setHeapMax(long heapMax) {
        this.heapMax = heapMax;
    }

    public int getClusterNodesCount() {
        return clusterNodesCount;
    }

    public void setClusterNodesCount(int clusterNodesCount) {
        this.clusterNodesCount = clusterNodesCount;
    }

    public long getUsersActive() {
        return usersActive;
    }

    public void setUsersActive(long usersActive) {
        this.usersActive = usersActive;
    }

    public long getUsersOnline() {
        return usersOnline;
    }

    public void setUsersOnline(long usersOnline) {
        this.usersOnline = usersOnline;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Escapes the additional data, which is the form fromElement expects.
     */
    public Element toElement() {
        return toElement(true);
    }

    public String getInstallation_id() {
        return installationId;
    }

    public void setInstallation_id(String installationId) {
        this.installationId = installationId;
    }

    public String getInstallation_version() {
        return installationVersion;
    }

    public void setInstallation_version(String installationVersion) {
        this.installationVersion = installationVersion;
    }

    /**
     * With escape true the additional data is XML-escaped, matching the unescape in fromElement;
     * with false it is written as is. A null domain, empty additional data and an empty vhost
     * list are left out, while both max-session counters are always written.
     */
    public Element toElement(boolean escape) {
        // Children are added in a fixed order: domain, installation_id, version, timestamp,
        // vhosts, uptime, heap, cluster, users, additional_data.
        final Element result = new Element(ROOT_ELEM_NAME);
        result.setAttribute("version", String.valueOf(getVersion()));
        if (domain != null) {
            result.addChild(new Element(DOMAIN_ELEM_NAME, domain.toString()));
        }
        if (installationId != null) {
            result.addChild(new Element(INSTALLATION_ID_ELEM_NAME, installationId));
        }
        if (installationVersion != null) {
            result.addChild(new Element(VERSION_ELEM_NAME, installationVersion));
        }
        String tsStr = null;
        synchronized (DATE_FORMAT) {
            tsStr = timestamp == null ? null : DATE_FORMAT.format(timestamp);
        }
        // The timestamp element is added even when the timestamp is null, in which case its text
        // is null.
        result.addChild(new Element(TIMESTAMP_ELEM_NAME, tsStr));
        if (!vHosts.isEmpty()) {
            final Element vhElem = new Element(VHOSTS_ELEM_NAME);
            for (BareJID vHost : vHosts) {
                vhElem.addChild(new Element(ITEM_ELEM_NAME, vHost.toString()));
            }
            result.addChild(vhElem);
        }
        result.addChild(new Element(UPTIME_ELEM_NAME, String.valueOf(uptime)));

        final Element heapElem = new Element(HEAP_ELEM_NAME);
        heapElem.addChild(new Element(USED_ELEM_NAME, String.valueOf(heapUsed)));
        heapElem.addChild(new Element(MAX_ELEM_NAME, String.valueOf(heapMax)));
        result.addChild(heapElem);

        final Element clusterElem = new Element(CLUSTER_ELEM_NAME);
        clusterElem.addChild(new Element(NODES_COUNT_ELEM_NAME, String.valueOf(clusterNodesCount)));
        result.addChild(clusterElem);

        final Element usersElem = new Element(USERS_ELEM_NAME);
        usersElem.addChild(new Element(ONLINE_ELEM_NAME, String.valueOf(usersOnline)));
        usersElem.addChild(new Element(ACTIVE_ELEM_NAME, String.valueOf(usersActive)));
        usersElem.addChild(new Element(MAX_TODAY_ELEM_NAME, String.valueOf(this.maxSessionsToday)));
        usersElem.addChild(new Element(MAX_YESTERDAY_ELEM_NAME, String.valueOf(this.maxSessionsYesterday)));
        result.addChild(usersElem);

        if (additionalData != null && !additionalData.isEmpty()) {
            final Element additionalElem = new Element(ADDITIONAL_DATA_ELEM_NAME);
            if (escape) {
                additionalElem.setCData(XMLUtils.escape(additionalData));
            } else {
                additionalElem.setCData(additionalData);
            }
            result.addChild(additionalElem);
        }

        return result;
    }

    public long getMaxSessionsYesterday() {
        return maxSessionsYesterday;
    }

    public void setMaxSessionsYesterday(long maxSessionsYesterday) {
        this.maxSessionsYesterday = maxSessionsYesterday;
    }

    /**
     * True only when the domain, uptime, heap, cluster, user and session counters match one fixed
     * set of values, the additional data is null and the vhosts are exactly test1.com and
     * test2.com. The timestamp, installation id and version are not compared.
     */
    public boolean isTestSDRequest() {
        if (domain == null || !("example.com".equals(domain.toString()))) {
            return false;
        }
        if (uptime != 10000 || heapUsed != 10485760 || heapMax != 104857600) {
            return false;
        }
        if (clusterNodesCount != 4) {
            return false;
        }
        if (usersOnline != 1000 || usersActive != 100) {
            return false;
        }
        if (additionalData != null) {
            return false;
        }
        if (this.maxSessionsToday != 0 || this.maxSessionsYesterday != 0) {
            return false;
        }
        // A size of two, together with containing both names, means no other vhost and no
        // duplicate is present.
        if (vHosts == null || vHosts.size() != 2) {
            return false;
        }
        HashSet<BareJID> vhosts = new HashSet<BareJID>(vHosts);
        return vhosts.containsAll(Set.of(BareJID.bareJIDInstanceNS("test1.com"), BareJID.bareJIDInstanceNS("test2.com")));
    }

    public long getMaxSessionsToday() {
        return maxSessionsToday;
    }

    public void setMaxSessionsToday(long maxSessionsToday) {
        this.maxSessionsToday = maxSessionsToday;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("StatisticsData{");
        sb.append("domain=").append(domain);
        sb.append(", timestamp=").append(timestamp);
        sb.append(", clusterNodesCount=").append(clusterNodesCount);
        sb.append(", heapMax=").append(heapMax);
        sb.append(", version=").append(installationVersion);
        sb.append(", installation_id=").append(installationId);
        sb.append(", heapUsed=").append(heapUsed);
        sb.append(", maxSessionsToday=").append(maxSessionsToday);
        sb.append(", maxSessionsYesterday=").append(maxSessionsYesterday);
        sb.append(", uptime=").append(uptime);
        sb.append(", usersActive=").append(usersActive);
        sb.append(", usersOnline=").append(usersOnline);
        sb.append(", version=").append(getVersion());
        sb.append(", vhosts=").append(vHosts);
        sb.append(", additionalData='").append(additionalData).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
