/*
 * Starts one AppServer with stitcher.mof and runs Stitcher.main three ways: a named disk over
 * CIM-XML, every disk over the default cim-rmi with extra output options, and an unknown name. The
 * expected text for C: is kept in two constants, the trace and its mapping line. The tests join
 * them with option-dependent lines between them.
 */
package com.talranix.wbemext.apps.stitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranix.wbemext.apps.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stitcher against root/stitch of stitcher.mof: C: of H1 down to drive /dev/sda and its target
 * mapping to LUN 3 of ARRAY1; D: leads nowhere.
 */
public class StitcherTest {

    private static AppServer server;

    @BeforeClass
    public static void start() throws Exception {
        // withRmi is needed because tracesAllDisks passes no -xml and so uses cim-rmi.
        server = AppServer.start(new String[] { "/mof/apps/stitcher.mof" }).withRmi();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Each hop prints the association and then the instance it reaches. CIM_BasedOn leads down
     * from C: through the partitions and two raw extents, then CIM_MediaPresent leads to the
     * drive.
     */
    private static final String TRACE_OF_C =
            "\nCIM_LogicalDisk: CIM_LogicalDisk[SystemName=H1 DeviceID=C:]\n"
            + "    CIM_BasedOn\nTALRANIX_DiskPartition: TALRANIX_DiskPartition[SystemName=H1 DeviceID=p1]\n"
            + "    CIM_BasedOn\nTALRANIX_VolumeManagerDiskPartition: TALRANIX_VolumeManagerDiskPartition[SystemName=H1 DeviceID=vm1]\n"
            + "    CIM_BasedOn\nTALRANIX_HostRawDiskExtent: TALRANIX_HostRawDiskExtent[SystemName=H1 DeviceID=raw1]\n"
            + "    CIM_BasedOn\nTALRANIX_HostRawDiskExtent: TALRANIX_HostRawDiskExtent[SystemName=H1 DeviceID=raw2]\n"
            + "    CIM_MediaPresent\nCIM_DiskDrive: CIM_DiskDrive[SystemName=H1 DeviceID=sda]\n";

    private static final String MAPPING = "    TALRANIX_TargetMapping to LUN 3 of CIM_ProtocolEndpoint[SystemName=ARRAY1 Name=port7]\n";

    /** A named disk over CIM-XML: the chain down to the drive, matched to its mapping by device name. */
    @Test
    public void tracesANamedDisk() throws Exception {
        String out = AppServer.run(Stitcher::main, new String[] { "-xml", "-h", server.host(), "-n", "root/stitch", "C:" });
        // Exact output: the trace, the drive's device name, then the mapping found by that name.
        assertEquals(TRACE_OF_C + "        DiskDrive Name: /dev/sda\n" + MAPPING, out);
    }

    /** Every disk over cim-rmi (the default), -ctd matching by bus/target/LUN, -tm listing the candidates. */
    @Test
    public void tracesAllDisks() throws Exception {
        String out = AppServer.run(Stitcher::main, new String[] { "-h", "localhost", "-n", "root/stitch", "-tm", "-ctd" });
        // With -ctd the drive's match key prints as c0 t3 d1, and -tm adds a line for each mapping
        // considered before the chosen one.
        assertTrue(out, out.contains(TRACE_OF_C + "        =c0 t3 d1\n      Considering c0t3d1 TALRANIX_TargetMapping[Antecedent="
                + "CIM_ProtocolEndpoint[SystemName=H1 Name=hba0] Dependent=CIM_ProtocolEndpoint[SystemName=ARRAY1 Name=port7]]\n" + MAPPING));
        // D: stops at its first step, because no CIM_BasedOn reaches a partition.
        assertTrue(out, out.contains("\nCIM_LogicalDisk: CIM_LogicalDisk[SystemName=H1 DeviceID=D:]\n"
                + "*** Can't find a CIM_BasedOn that leads to a CIM_DiskPartition\n"));
        // The count includes D:, whose trace failed.
        assertTrue(out, out.endsWith("2 logical disk(s) traced.\n"));
    }

    /** An unknown name lists the disks there are. */
    @Test
    public void listsTheDisksForAnUnknownName() throws Exception {
        String out = AppServer.run(Stitcher::main, new String[] { "-xml", "-h", server.host(), "-n", "root/stitch", "Z:" });
        assertEquals("Couldn't find a logical disk for Z:\nThere are(is) 2 logical disk(s) available:\n"
                + "  CIM_LogicalDisk[SystemName=H1 DeviceID=C:], Name=C:\n  CIM_LogicalDisk[SystemName=H1 DeviceID=D:], Name=D:\n", out);
    }
}
