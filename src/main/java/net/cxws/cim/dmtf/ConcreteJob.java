/*
 * Gives CIM_ConcreteJob its JobState codes and the Java shapes of two extrinsic methods. An
 * implementation receives the target CxInstance first and then the CIM parameters in declaration
 * order. Out parameters arrive as CxOutParameter holders to fill, the same form as the Resize
 * method in MethodTest.
 */
package net.cxws.cim.dmtf;

import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxOutParameter;

import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;

/**
 * CIM_ConcreteJob. JobState values from the DMTF ValueMap.
 */
public interface ConcreteJob extends Job
{
    /**
     * Each constant is one shared object, so a JobState value read from an instance must be
     * compared with equals, not ==.
     */
    UnsignedInt16 JOB_STATE_NEW = new UnsignedInt16(2);
    UnsignedInt16 JOB_STATE_STARTING = new UnsignedInt16(3);
    UnsignedInt16 JOB_STATE_RUNNING = new UnsignedInt16(4);
    UnsignedInt16 JOB_STATE_SUSPENDED = new UnsignedInt16(5);
    UnsignedInt16 JOB_STATE_SHUTTING_DOWN = new UnsignedInt16(6);
    UnsignedInt16 JOB_STATE_COMPLETED = new UnsignedInt16(7);
    UnsignedInt16 JOB_STATE_TERMINATED = new UnsignedInt16(8);
    UnsignedInt16 JOB_STATE_KILLED = new UnsignedInt16(9);
    UnsignedInt16 JOB_STATE_EXCEPTION = new UnsignedInt16(10);

    /**
     * uint32 RequestStateChange(uint16 RequestedState, datetime TimeoutPeriod).
     */
    public interface MethodRequestStateChange
    {
        UnsignedInt16 REQUESTED_STATE_TERMINATE = new UnsignedInt16(4);
        UnsignedInt16 REQUESTED_STATE_KILL = new UnsignedInt16(5);

        /**
         * Return codes of RequestStateChange: 0 when the change completed without error, 4099 when
         * busy.
         */
        UnsignedInt32 REQUEST_STATE_CHANGE_COMPLETED_WITH_NO_ERROR = new UnsignedInt32(0);
        UnsignedInt32 REQUEST_STATE_CHANGE_BUSY = new UnsignedInt32(4099);

        /**
         * TimeoutPeriod comes in as the CIM datetime string; any failure is reported by throwing,
         * as the declared Exception allows.
         */
        UnsignedInt32 RequestStateChange(CxInstance self, UnsignedInt16 RequestedState, String TimeoutPeriod)
            throws Exception;
    }

    /**
     * uint32 GetError([Out, EmbeddedInstance("CIM_Error")] string Error).
     */
    public interface MethodGetError
    {
        UnsignedInt32 GET_ERROR_SUCCESS = new UnsignedInt32(0);

        /**
         * The implementation writes the error into the Error holder as embedded-instance text and
         * returns one of the result codes.
         */
        UnsignedInt32 GetError(CxInstance self, CxOutParameter Error) throws Exception;
    }
}
