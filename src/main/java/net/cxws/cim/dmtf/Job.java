/*
 * Defines the Java shape of CIM_Job's KillJob method: it takes the target instance and the
 * DeleteOnKill flag and returns a uint32 code, with 0 named as success.
 */
package net.cxws.cim.dmtf;

import com.talranix.cxws.CxInstance;

import javax.wbem.cim.UnsignedInt32;

/**
 * CIM_Job.
 */
public interface Job extends LogicalElement
{
    /**
     * uint32 KillJob(boolean DeleteOnKill).
     */
    public interface MethodKillJob
    {
        UnsignedInt32 KILL_JOB_SUCCESS = new UnsignedInt32(0);

        UnsignedInt32 KillJob(CxInstance self, Boolean DeleteOnKill) throws Exception;
    }
}
