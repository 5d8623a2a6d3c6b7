/*
 * Walks the storage stack beneath CIM_LogicalDisk instances on a CIM object manager and prints
 * each hop. process reads options into fields and traces each named volume as soon as it meets it,
 * or every logical disk when none is named; the first query opens the connection through getCimom.
 * From each disk the trace follows CIM_BasedOn down to disk partitions, through any depth of
 * volume-manager partitions, then to raw disk extents and nested extents, and finally follows
 * CIM_MediaPresent to a disk drive. Each drive is matched against every target mapping instance,
 * either by OS device name or, with -ctd, by SCSI address.
 */
package com.talranix.wbemext.apps.stitcher;

import com.talranix.providers.ProviderUtils;
import com.talranix.elementManager.cim.SNIAClient.SNIAClient;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMOMHandle;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;

/** This class traces the path taken to get from an entry in the cim_logicaldisk table
  * to whatever's on the other side.
  */
public class Stitcher
{
    public static void main(String[] args)
    {
        new Stitcher().process(args);
    }

    //
    // Fields
    //
    private CIMOMHandle cimom;
    /**
     * Default namespace, replaced by -n; connect combines it with hostName in a CIMNameSpace.
     */
    private String namespaceName = "root\\cimv2";

    private String hostName = "localhost";
    /**
     * Read as user:password by connect; -l rejects any value without a colon.
     */
    private String login = "guest:guest";
    /**
     * Transport name passed to CIMClient; -xml and -rmi switch it, and it plays no part when
     * useSNIA is true.
     */
    private String connectionType = "cim-rmi";
    /**
     * When true, connect builds an SNIAClient from the same namespace and credentials instead of a
     * CIMClient.
     */
    private boolean useSNIA = false;
    /**
     * Optional SystemName filter, compared ignoring case; null accepts disks from every system.
     */
    private String sysName = null;
    /**
     * Set by -tm: print each target mapping as it is examined, before the system check filters it.
     */
    private boolean showTargetMappings = false;
    /**
     * Set by -ctd: match drives to target mappings by SCSI bus, target and LUN instead of OS
     * device name.
     */
    private boolean useCtd = false;

	public static final String ROOT_CIMV2 = "root/cimv2";

    /**
     * Splits login on colons and uses the first two tokens, so "admin:pw" gives user admin and
     * password pw, while "a:b:c" keeps only a and b. A CIMException prints its stack trace and
     * ends the process with status 1, so a failed connection does not carry on as a null handle.
     */
    private void connect()
    {
        try
        {
            StringTokenizer tok = new StringTokenizer(login, ":");
            String username = tok.nextToken();
            String password = tok.nextToken();

            cimom =
                useSNIA
                ? (CIMOMHandle)new SNIAClient
                    (new CIMNameSpace(hostName, namespaceName),
                     username, password)
                : (CIMOMHandle)new CIMClient
                    (new CIMNameSpace(hostName, namespaceName),
                     new UserPrincipal(username),
                     new PasswordCredential(password),
                     connectionType);
        }
        catch (CIMException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Connects lazily on first use and reuses the handle after that; every query goes through
     * here, so host, login, namespace and transport are fixed by whatever options process had read
     * when the first trace ran.
     */
    public CIMOMHandle getCimom()
    {
        if (cimom == null)
            connect();

        return cimom;
    }

    /** Print out the command line options
      */
    private void usage()
    {
        System.err.println("Arguments:");
        System.err.println("-login <username>:<password> Identify a specific host system");
        System.err.println("-system <hostname>           Identify a specific host system");
        System.err.println("-tm                          Show target mappings as they're considered");
        System.err.println("<volume name>                Identify the name of the logical volume you want to examine");
        System.err.println();
        System.err.println("-l <user>:<pass> : set username and password");
        System.err.println("-h <hostaddr>: set host address");
        System.err.println("-xml: Use XML connection (default)");
        System.err.println("-rmi: Use RMI connection");
        System.err.println("-n <namespace>: set namespace name");
        System.err.println();
        // Exits with status 1, so option parsing never continues past a missing or bad value.
        System.exit(1);
    }

    /** Process command-line arguments
      * @param argv      the command-line arguments
      */
    private void process(String []argv)
    {
        //
        // Loop through arguments, processing them as
        // appropriate.
        //
    	boolean any = false;
        for (int arg = 0; arg < argv.length; ++arg)
        {
            if (argv[arg].equals("-l")) {
                // Options that take a value step arg past it; if that runs off the end, usage
                // exits before argv[arg] is read.
                arg += 1;
                if (arg >= argv.length)
                    usage();
                login = argv[arg];
                // A login without ':' is rejected here so connect always finds a separator.
                if (login.indexOf(':') == -1)
                    usage();
            }
            else if (argv[arg].equals("-h")) {
                arg += 1;
                if (arg >= argv.length)
                    usage();
                hostName = argv[arg];
            }
            else if (argv[arg].equals("-xml"))
                connectionType = "cim-xml";
            else if (argv[arg].equals("-rmi"))
                connectionType = "cim-rmi";
            else if (argv[arg].equals("-system")) {
                arg += 1;
                if (arg >= argv.length)
                    usage();
                sysName = argv[arg];
            }
            else if (argv[arg].equals("-n")) {
                arg += 1;
                if (arg >= argv.length)
                    usage();
                namespaceName = argv[arg];
            }
            else if (argv[arg].equals("-tm"))
            	showTargetMappings = true;
            else if (argv[arg].equals("-ctd"))
                useCtd = true;
            else if (argv[arg].charAt(0) == '-')
                usage();
            else {
            	// Names are traced the moment they are met, so only earlier options apply: in
            	// "-system A C: -system B D:", C: is filtered on system A and D: on system B, and
            	// the connection uses the settings in force at C:.
            	any = true;
                traceLogicalDisk(argv[arg]);
            }
        }

        // With no volume name at all, every logical disk is traced, still subject to any -system
        // filter.
        if (!any)
        	traceAllLogicalDisks();
    }

    private String printablePath(CIMInstance inst)
    {
    	return printablePath(inst.getObjectPath());
    }

    /**
     * Renders a path as ClassName[key=value ...] with single spaces between keys, skipping the
     * CreationClassName and SystemCreationClassName keys. Reference-valued keys are rendered
     * recursively, so an association prints like Assoc[Antecedent=Disk[DeviceID=1]
     * Dependent=Part[DeviceID=2]]; key order follows getKeys.
     */
    private String printablePath(CIMObjectPath path)
    {
    	StringBuffer sb = new StringBuffer();

    	sb.append(path.getObjectName());
    	sb.append("[");
    	boolean first = true;
    	for (Iterator keys = path.getKeys().iterator(); keys.hasNext(); )
    	{
    		CIMProperty prop = (CIMProperty)keys.next();

    		if (!prop.getName().equalsIgnoreCase("CreationClassName")
    		&& !prop.getName().equalsIgnoreCase("SystemCreationClassName"))
    		{
    			// first is cleared only when a key is actually printed, so skipped keys never
    			// leave a leading space.
    			if (!first)
    				sb.append(" ");
        		sb.append(prop.getName());
        		sb.append("=");
    			Object value = prop.getValue().getValue();
    			if (value instanceof CIMObjectPath)
    				value = printablePath((CIMObjectPath)value);
        		sb.append(value);
        		first = false;
    		}
    	}
    	sb.append("]");

    	return sb.toString();
    }

    /**
     * Enumerates CIM_LogicalDisk instances and traces each whose DeviceID or Name equals devid
     * ignoring case and, when sysName is set, whose SystemName also matches. Several instances can
     * match, such as the same drive letter on different systems, and each one is traced in turn.
     */
    private void traceLogicalDisk(String devid)
    {
    	boolean found = false;
    	ArrayList names = new ArrayList();
    	ArrayList paths = new ArrayList();

    	try {
    		Enumeration e = getCimom().enumerateInstances
    			(new CIMObjectPath("CIM_LogicalDisk"), true, false, true, true, null);

    		while (e.hasMoreElements())
    		{
    			CIMInstance inst = (CIMInstance)e.nextElement();

    			String id = (String)inst.getProperty("DeviceID").getValue().getValue();
    			String name = (String)inst.getProperty("Name").getValue().getValue();
    			if ((sysName != null && !sysName.equalsIgnoreCase
    			    ((String)inst.getProperty("SystemName").getValue().getValue()))
    			|| (!id.equalsIgnoreCase(devid) && !name.equalsIgnoreCase(devid)))
    			{
    				// Remember the candidates in case no match turns up
    				if (!found)
    				{
    					// Non-matches are kept only until the first match, because the list is
    					// printed only when nothing matched.
    					names.add(name);
    					paths.add(inst.getObjectPath());
    				}
    			}
    			else
    			{
    				found = true;
    				System.out.println();
    				System.out.println("CIM_LogicalDisk: " + printablePath(inst));
    				traceLogicalDisk(inst.getObjectPath());
    			}
    		}

    		// The fallback lists each collected disk's path and Name so the user can pick an
    		// argument that will match.
    		if (!found)
    		{
    			System.out.println("Couldn't find a logical disk for " + devid);
    			System.out.println("There are(is) " + names.size() + " logical disk(s) available:");
    			for (int i = 0; i < names.size(); i++)
    			{
    				System.out.println("  " + printablePath((CIMObjectPath)paths.get(i)) + ", Name=" + names.get(i));
    			}
    		}
    	}
    	catch (CIMException e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Traces every logical disk that passes the sysName filter; count reports how many passed, not
     * how many were enumerated.
     */
    private void traceAllLogicalDisks()
    {
    	try {
    		Enumeration e = getCimom().enumerateInstances
    			(new CIMObjectPath("CIM_LogicalDisk"), true, false, true, true, null);

    		int count = 0;
    		while (e.hasMoreElements())
    		{
    			CIMInstance inst = (CIMInstance)e.nextElement();
    			if (sysName == null || sysName.equalsIgnoreCase
    			    ((String)inst.getProperty("SystemName").getValue().getValue()))
    			{
    				count++;
    				System.out.println();
    				System.out.println("CIM_LogicalDisk: " + printablePath(inst));
    				traceLogicalDisk(inst.getObjectPath());
    			}
    		}
    		System.out.println(count + " logical disk(s) traced.");
    	}
    	catch (CIMException e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * First hop down the stack: follows CIM_BasedOn from the disk in the Dependent role to each
     * CIM_DiskPartition in the Antecedent role, that is, to the partitions the disk is based on.
     * Each partition goes to tracePartitionLoops; when there is none, the chain stops with a
     * message.
     */
    private void traceLogicalDisk(CIMObjectPath path)
    {
        try {
            Enumeration e = getCimom().associators
                (path, "CIM_BasedOn", "CIM_DiskPartition",
                 "Dependent", "Antecedent", true, true, null);

            if (e.hasMoreElements()) {
  	            while (e.hasMoreElements()) {
	        		CIMInstance inst = (CIMInstance)e.nextElement();

	        		System.out.println("    CIM_BasedOn");
                	System.out.println("TALRANIX_DiskPartition: " + printablePath(inst));

                    tracePartitionLoops(inst.getObjectPath());

                    // Between sibling results, this marks that the next branch starts again from
                    // the same disk, so one branch's nested output is not read as the parent of
                    // the next.
                    if (e.hasMoreElements())
                        System.out.println("... also from " + printablePath(path) + ":");
  	            }
            }
            else
            	System.out.println("*** Can't find a CIM_BasedOn that leads to a CIM_DiskPartition");
        }
        catch (CIMException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Descends through volume-manager partitions stacked under a partition by recursing on each
     * one found. A level with nothing beneath it is the bottom, and tracePartition continues from
     * that same path, so a chain partition P1, then VM1, then VM2 reaches raw extents from VM2.
     */
    private void tracePartitionLoops(CIMObjectPath path)
    {
        try {
            Enumeration e = getCimom().associators
                (path, "CIM_BasedOn", "TALRANIX_VolumeManagerDiskPartition",
                 "Dependent", "Antecedent", true, true, null);

            if (e.hasMoreElements()) {
  	            while (e.hasMoreElements()) {
	        		CIMInstance inst = (CIMInstance)e.nextElement();

	        		System.out.println("    CIM_BasedOn");
                	System.out.println("TALRANIX_VolumeManagerDiskPartition: " + printablePath(inst));

                    tracePartitionLoops(inst.getObjectPath());

                    if (e.hasMoreElements())
                        System.out.println("... also from " + printablePath(path) + ":");
  	            }
            }
            else
            	tracePartition(path);
        }
        catch (CIMException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Follows CIM_BasedOn from the bottom partition to raw disk extents and hands each extent to
     * traceRawDiskExtentLoops.
     */
    private void tracePartition(CIMObjectPath path)
    {
        try {
            Enumeration e = getCimom().associators
                (path, "CIM_BasedOn", "TALRANIX_HostRawDiskExtent",
                 "Dependent", "Antecedent", true, true, null);

            if (e.hasMoreElements()) {
  	            while (e.hasMoreElements()) {
	        		CIMInstance inst = (CIMInstance)e.nextElement();

	        		System.out.println("    CIM_BasedOn");
                	System.out.println("TALRANIX_HostRawDiskExtent: " + printablePath(inst));

                	traceRawDiskExtentLoops(inst.getObjectPath());

                    if (e.hasMoreElements())
                        System.out.println("... also from " + printablePath(path) + ":");
  	            }
            }
        	else {
            	// This branch is reached only when the partition has no volume-manager partition
            	// and no raw extent beneath it, so both messages hold.
            	System.out.println("**** Can't find a CIM_BasedOn that leads to an TALRANIX_VolumeManagerDiskPartition");
        		System.out.println("**** Can't find a CIM_BasedOn that leads to an TALRANIX_HostRawDiskExtent");
        	}
        }
        catch (CIMException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same recursion as tracePartitionLoops one layer lower: descends through raw extents based on
     * raw extents, and the deepest one goes on to traceRawDiskExtent.
     */
    private void traceRawDiskExtentLoops(CIMObjectPath path)
    {
        try {
            Enumeration e = getCimom().associators
                (path, "CIM_BasedOn", "TALRANIX_HostRawDiskExtent",
                 "Dependent", "Antecedent", true, true, null);

            if (e.hasMoreElements()) {
  	            while (e.hasMoreElements()) {
	        		CIMInstance inst = (CIMInstance)e.nextElement();

	        		System.out.println("    CIM_BasedOn");
                	System.out.println("TALRANIX_HostRawDiskExtent: " + printablePath(inst));

                    traceRawDiskExtentLoops(inst.getObjectPath());

                    if (e.hasMoreElements())
                        System.out.println("... also from " + printablePath(path) + ":");
  	            }
            }
            else
            	traceRawDiskExtent(path);
        }
        catch (CIMException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Follows CIM_MediaPresent from the deepest extent (Dependent) to the disk drive that holds it
     * (Antecedent), and hands each drive to traceDiskDrive.
     */
    private void traceRawDiskExtent(CIMObjectPath path)
    {
        try {
            Enumeration e = getCimom().associators
                (path, "CIM_MediaPresent", "CIM_DiskDrive",
                 "Dependent", "Antecedent", true, true, null);

            if (e.hasMoreElements()) {
  	            while (e.hasMoreElements()) {
	        		CIMInstance inst = (CIMInstance)e.nextElement();

	        		System.out.println("    CIM_MediaPresent");
                	System.out.println("CIM_DiskDrive: " + printablePath(inst));

                    traceDiskDrive(inst);

                    if (e.hasMoreElements())
                        System.out.println("... also from " + printablePath(path) + ":");
  	            }
            }
        	else {
        		// Reached only when the extent has no further raw extent beneath it and no drive
        		// either, so both messages hold.
        		System.out.println("**** Can't find a CIM_BasedOn that leads to an TALRANIX_HostRawDiskExtent");
                System.out.println("**** Can't find a CIM_MediaPresent that leads to a CIM_DiskDrive");
        	}
        }
        catch (CIMException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scans every target mapping instance, because drives are matched by property values rather
     * than by an association. A mapping matches when its Antecedent path has the drive's
     * SystemName (ignoring case) and SystemCreationClassName, and its OSDeviceName equals the
     * drive's Name exactly, case included. Every match is printed, so one drive can show several
     * exported LUNs.
     */
    private void traceDiskDrive(CIMInstance drive)
    {
    	if (useCtd)
    	{
    		traceDiskDriveCtdMethod(drive);
    		return;
    	}

    	try {
    		String name = (String)drive.getProperty("Name").getValue().getValue();
    		String system = (String)drive.getProperty("SystemName").getValue().getValue();
    		String systemType = (String)drive.getProperty("SystemCreationClassName").getValue().getValue();
    		System.out.println("        DiskDrive Name: " + name);

    		int count = 0;
    		boolean found = false;

   			Enumeration e = getCimom().enumerateInstances
   				(new CIMObjectPath("TALRANIX_TargetMapping"), true, false, true, true, null);
    		while (e.hasMoreElements())
    		{
    			// count includes mappings from every system, so the not-found message reports all
    			// instances examined.
    			count++;

    			CIMInstance inst = (CIMInstance)e.nextElement();
    			CIMObjectPath initiator = (CIMObjectPath)inst.getProperty("Antecedent").getValue().getValue();
    			String tmSystem = ProviderUtils.getKeyValueString(initiator, "SystemName");

       			if (showTargetMappings)
        			System.out.println("      Considering: " + inst.getProperty("OSDeviceName").getValue().getValue()
        				+ " " + printablePath(inst));

        		if (tmSystem.equalsIgnoreCase(system))
        		{
        			String tmSysType = ProviderUtils.getKeyValueString(initiator, "SystemCreationClassName");
        			String tmOsDeviceName = (String)inst.getProperty("OSDeviceName").getValue().getValue();
        			UnsignedInt32 tmTarget = (UnsignedInt32)inst.getProperty("TargetId").getValue().getValue();
        			UnsignedInt32 tmLun = (UnsignedInt32)inst.getProperty("ScsiLun").getValue().getValue();

            		if (tmSysType.equalsIgnoreCase(systemType)
            		&&	tmOsDeviceName.equals(name))
            		{
            			found = true;

            			CIMObjectPath discoPort = (CIMObjectPath)inst.getProperty("Dependent").getValue().getValue();

            			// ExportedLun may be missing or have no value; both cases give null, which
            			// the concatenation below prints as "null".
            			CIMProperty expLunProp = inst.getProperty("ExportedLun");
            			CIMValue expLunVal = expLunProp == null ? null : expLunProp.getValue();
            			UnsignedInt64 exportedLun = expLunVal == null ? null : (UnsignedInt64)expLunVal.getValue();

            			System.out.println("    TALRANIX_TargetMapping to LUN "
            				+ exportedLun + " of " + printablePath(discoPort));
            		}
        		}
        	}

    		if (!found)
    		{
    			System.out.println("**** No suitable target mapping found (" + count + " target mapping(s) examined)");
    		}
    	}
        catch (CIMException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same scan as traceDiskDrive, but keyed on the drive's SCSI address: bus, target id and
     * logical unit must equal the mapping's ScsiBus, TargetId and ScsiLun, along with the same
     * system and system class checks.
     */
    private void traceDiskDriveCtdMethod(CIMInstance drive)
    {
    	try {
    		UnsignedInt32 bus = (UnsignedInt32)drive.getProperty("SCSIBus").getValue().getValue();
    		UnsignedInt16 target = (UnsignedInt16)drive.getProperty("SCSITargetId").getValue().getValue();
    		UnsignedInt16 lun = (UnsignedInt16)drive.getProperty("SCSILogicalUnit").getValue().getValue();
    		String system = (String)drive.getProperty("SystemName").getValue().getValue();
    		String systemType = (String)drive.getProperty("SystemCreationClassName").getValue().getValue();
    		// For bus 0, target 3 and unit 1 this prints "=c0 t3 d1".
    		System.out.println("        =c" + bus + " t" + target + " d" + lun);

    		int count = 0;
    		boolean found = false;

   			Enumeration e = getCimom().enumerateInstances
   				(new CIMObjectPath("TALRANIX_TargetMapping"), true, false, true, true, null);
    		while (e.hasMoreElements())
    		{
    			count++;

    			CIMInstance inst = (CIMInstance)e.nextElement();
    			CIMObjectPath initiator = (CIMObjectPath)inst.getProperty("Antecedent").getValue().getValue();
    			String tmSystem = ProviderUtils.getKeyValueString(initiator, "SystemName");

       			if (showTargetMappings)
        			System.out.println("      Considering c" + inst.getProperty("ScsiBus").getValue().getValue()
        				+ "t" + inst.getProperty("TargetId").getValue().getValue()
        				+ "d" + inst.getProperty("ScsiLun").getValue().getValue()
        				+ " " + printablePath(inst));

        		if (tmSystem.equalsIgnoreCase(system))
        		{
        			String tmSysType = ProviderUtils.getKeyValueString(initiator, "SystemCreationClassName");
        			UnsignedInt32 tmBus = (UnsignedInt32)inst.getProperty("ScsiBus").getValue().getValue();
        			UnsignedInt32 tmTarget = (UnsignedInt32)inst.getProperty("TargetId").getValue().getValue();
        			UnsignedInt32 tmLun = (UnsignedInt32)inst.getProperty("ScsiLun").getValue().getValue();

            		// The drive holds target and LUN as UnsignedInt16 while the mapping uses
            		// UnsignedInt32, so the values are compared through longValue; target 3 on
            		// both sides gives 3 == 3 whatever the wrapper type.
            		if (tmSysType.equalsIgnoreCase(systemType)
            		&&	tmBus.longValue() == bus.longValue()
            		&&	tmTarget.longValue() == target.longValue()
            		&&	tmLun.longValue() == lun.longValue())
            		{
            			found = true;

            			CIMObjectPath discoPort = (CIMObjectPath)inst.getProperty("Dependent").getValue().getValue();

            			CIMProperty expLunProp = inst.getProperty("ExportedLun");
            			CIMValue expLunVal = expLunProp == null ? null : expLunProp.getValue();
            			UnsignedInt64 exportedLun = expLunVal == null ? null : (UnsignedInt64)expLunVal.getValue();

            			System.out.println("    TALRANIX_TargetMapping to LUN "
            				+ exportedLun + " of " + printablePath(discoPort));
            		}
        		}
        	}

    		if (!found)
    		{
    			// The count includes mappings from every system, not only the ones checked against
    			// the SCSI address.
    			System.out.println("**** No suitable target mapping found (" + count + " target mapping(s) examined)");
    		}
    	}
        catch (CIMException e)
        {
            e.printStackTrace();
        }
    }
}
