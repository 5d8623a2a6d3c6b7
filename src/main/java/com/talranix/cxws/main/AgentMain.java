/*
 * Extends the base launcher with HBA-related startup options and a per-user login filter. The
 * command-line hook first lets the base class consume its options, then checks for one of three
 * flags at the index the base class returns. The -users flag fills a list that designated later
 * consults, and init passes the HBA library name to HbaClassNames before base initialization runs.
 */
package com.talranix.cxws.main;

import com.talranix.cxws.providers.hba.HbaCache;
import com.talranix.cxws.providers.hba.HbaClassNames;

import java.util.StringTokenizer;

public abstract class AgentMain extends BaseMain {

    private String hbaLibraryName;

    protected AgentMain(String mofName) {
        super(mofName);
    }

    public AgentMain(String mofName, boolean initLogging) {
        super(mofName, initLogging);
    }

    /**
     * Read only by init, so it must be set before init runs to have any effect.
     */
    public void setHbaLibraryName(String hbaLibraryName) {
        this.hbaLibraryName = hbaLibraryName;
    }

    public String getHbaLibraryName() {
        return hbaLibraryName;
    }

    @Override
    protected void init(String[] args) throws Exception {
        HbaClassNames.setHbaLibraryName(getHbaLibraryName());
        super.init(args);
    }

    /**
     * Null means no restriction. Only the -users option sets it.
     */
    private String[] designatedUsers = null;

    @Override
    protected int commandLineHook(String[] args, int index) throws Exception {
        // Base options are consumed first, so these flags are looked for wherever the base class
        // stops. At most one of them is consumed per call, and the index is returned unchanged
        // when none matches.
        index = super.commandLineHook(args, index);
        if (args.length > index && args[index].equalsIgnoreCase("-notLeadvilleMapping")) {
            HbaCache.useLeadvilleHeuristicForTargetMappings = false;
            return index + 1;
        } else if (args.length > index && args[index].equalsIgnoreCase("-forceLeadvilleMapping")) {
            HbaCache.forceLeadvilleHeuristicForTargetMappings = true;
            return index + 1;
        } else if (args.length > index + 1 && args[index].equals("-users")) {
            StringTokenizer tok = new StringTokenizer(args[index + 1], ":");
            designatedUsers = new String[tok.countTokens()];
            for (int i = 0; tok.hasMoreTokens(); i++) {
                designatedUsers[i] = tok.nextToken();
            }
            if (designatedUsers.length == 0) {
                System.err.println("-users option specified without any users; ignored");
                designatedUsers = null;
            }
            return index + 2;
        } else {
            return index;
        }
    }

    protected boolean designated(String username) {
        // With no -users list every name passes. Otherwise a name must exactly match one entry,
        // case included, and duplicate entries are harmless.
        if (designatedUsers == null) {
            return true;
        }
        for (int i = 0; i < designatedUsers.length; i++) {
            if (username.equals(designatedUsers[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void usage(boolean displayAll) {
        super.usage(displayAll);
        if (displayAll) {
            System.out.println("  -notLeadvilleMapping");
            System.out.println("  -forceLeadvilleMapping");
            System.out
                    .println("  -users colon-separated-list:  Restricts CIM logins to users on the list.");
        }
    }
}
