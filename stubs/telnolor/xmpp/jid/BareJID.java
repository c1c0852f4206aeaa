// Stand-in for the outside XMPP library's BareJID: hands preparation and comparison on to jxmpp.
package telnolor.xmpp.jid;

import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import telnolor.util.stringprep.TelnolorStringprepException;

public class BareJID {

    private final BareJid jid;

    private BareJID(BareJid jid) {
        this.jid = jid;
    }

    public static BareJID bareJIDInstance(String jid) throws TelnolorStringprepException {
        try {
            return new BareJID(JidCreate.bareFrom(jid));
        } catch (XmppStringprepException e) {
            throw new TelnolorStringprepException("Can't prepare JID: " + jid, e);
        }
    }

    /**
     * As bareJIDInstance, for JIDs known to be valid: a failure is unchecked.
     */
    public static BareJID bareJIDInstanceNS(String jid) {
        try {
            return bareJIDInstance(jid);
        } catch (TelnolorStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BareJID && jid.equals(((BareJID) other).jid);
    }

    @Override
    public int hashCode() {
        return jid.hashCode();
    }

    @Override
    public String toString() {
        return jid.toString();
    }
}
