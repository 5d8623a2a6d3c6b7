/*
 * Carries the ordered list of auto-provisioning jobs as task data and converts objects to and from
 * XML text with the java.beans encoder and decoder. The string constructor decodes a whole job
 * list from text that ObjectToString produced. Jobs are appended in order and removed by matching
 * job ID.
 */
package com.talranix.utils.autoProvision;

import com.talranix.service.system.taskmanager.taskframework.TaskData;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * AutoProvisionData Class, contains the hierachy structure - a Job list which
 * contains a Storage System Map
 */

public class AutoProvisionData extends TaskData {

    static final long serialVersionUID = 3859382623805930007L;
    
    private List jobsData = new LinkedList(); // a list of job to perform

    public AutoProvisionData()
    {
    }
    
    public AutoProvisionData(String str)
    {
        try
        {
            // If the text is not valid XML or decodes to something other than a List, the
            // exception is caught and printed, and jobsData stays the empty LinkedList.
            jobsData = (List) StringToObject(str);
        } catch (Exception e)
        {
            System.out.println("Error: " +e.getClass().getName()+ " " +e.getMessage());
        }
    }
    /**
     * 
     * @param jobData
     */

    public void addJobData(com.talranix.utils.autoProvision.ApJob jobData) {
        jobsData.add(jobData);
    }

    /**
     * Returns jobs to perform
     * 
     * @return List
     */

    public List getJobsData() {
        return jobsData;
    }

    /**
     * set jobs to perform
     * 
     * @param jobs
     */

    public void setJobsData(List jobs) {
        jobsData = jobs;
    }

    /**
     * Delete jobs to perform if it is completed
     * 
     * @param jobid
     */

    public void deleteJobData(String jobid) {
        // Compares every entry's job ID with jobid, so each element must be an ApJob with a
        // non-null ID.
        for(int i = 0;i<jobsData.size();i++) {
            ApJob job = (ApJob)jobsData.get(i);
            String jobID = job.getJobID();
            if (jobID.equals(jobid)) {
                jobsData.remove(i);
            }
        }
    }
   
    public static String ObjectToString(Object obj) throws Exception
    {
            ByteArrayOutputStream output = null;
            try
            {
                output = new ByteArrayOutputStream();
                XMLEncoder xmlEncoder = new XMLEncoder(output);
                xmlEncoder.writeObject(obj);
                // The encoder must be closed before the buffer is read, because XMLEncoder writes
                // the closing document tags and flushes only on close.
                xmlEncoder.close();
                output.close();
                // Prints the whole XML document to standard output on every call.
                System.out.println(output.toString());
            }
            catch (Exception e)
            {
                throw new Exception("Invalid object", e);
            }
            return output.toString();
    }

	public static Object StringToObject(String str) throws Exception
    {
		Object obj = null;
        InputStream input = null;
        XMLDecoder decoder = null;
        
		try
        {
			// getBytes uses the platform default charset, the same one ObjectToString's toString
			// uses, so text is expected to come from this machine's encoder.
			input = new ByteArrayInputStream(str.getBytes());
			decoder = new XMLDecoder(input);
			// Reads only the first object in the document; any further objects are ignored.
			obj = decoder.readObject();
		}
        catch (Exception e)
        {
			throw new Exception("Invalid String", e);
		}
		return obj;
	}
}
