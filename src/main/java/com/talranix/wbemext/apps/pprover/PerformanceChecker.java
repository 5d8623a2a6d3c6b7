/*
 * Times single CIMClient operations with the wall clock and returns the elapsed milliseconds,
 * using the client held by ProviderChecker. All methods share the start and end fields, so
 * concurrent calls on one instance overwrite each other's timestamps.
 */
package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.util.Enumeration;
import java.util.Vector;

import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;

public class PerformanceChecker extends ProviderChecker{
   
	// TalraNix Logger, initialized by the constructors
	private static TalraNixLogger logger;
	/**
	 * Millisecond wall-clock stamps: a call shorter than one millisecond reports 0, and a clock
	 * change during a call skews the result.
	 */
	private long start,end;

   //Constructors
   /**
    * Empty constructor
    */
   public PerformanceChecker() throws CIMException{
	   super();
	   // The static logger is reassigned on every construction, each time under the same name.
	   logger = TalraNixLogger.getLogger( PerformanceChecker.class.getName() );
   }

   public PerformanceChecker(CIMClient cClient, boolean verbose) throws CIMException{
	  super(cClient, verbose);
	  logger = TalraNixLogger.getLogger( PerformanceChecker.class.getName() );
   }

   public long checkEnumerateNamesPerf(CIMObjectPath cop) throws CIMException{
	  start = System.currentTimeMillis();
      // Only the call itself is timed; the returned enumeration is discarded without being read.
      getCClient().enumerateInstanceNames(cop);
      end = System.currentTimeMillis();
      return (end-start);
   }

   public long checkEnumerateInstancesPerf(CIMObjectPath cop) throws CIMException{
	  start = System.currentTimeMillis();
      getCClient().enumerateInstances(cop);
      end = System.currentTimeMillis();
      return (end-start);
   }
   public long checkEnumerateClasssPerf(CIMObjectPath cop) throws CIMException{
	  start = System.currentTimeMillis();
      getCClient().enumerateClasses(cop);
      end = System.currentTimeMillis();
      return (end-start);
   }
   public long checkEnumerateClassNamesPerf(CIMObjectPath cop) throws CIMException{
	  start = System.currentTimeMillis();
      getCClient().enumerateClassNames(cop);
      end = System.currentTimeMillis();
      return (end-start);
   }
   public long checkAssociatorNamesPerf(CIMObjectPath cop) throws CIMException{
	  // When isAssociator reports the path, 0 is returned without any server call, so a result of
	  // 0 does not distinguish a skipped check from a very fast one.
	  if(isAssociator(cop))
		return 0;
	  else {	
   	  start = System.currentTimeMillis();
      getCClient().associatorNames(cop);
      end = System.currentTimeMillis();
      return (end-start);
	 }
   }
   public long checkAssociatorsPerf(CIMObjectPath cop) throws CIMException{
	  if(isAssociator(cop))
		return 0;
 	  else {	
      start = System.currentTimeMillis();
      getCClient().associators(cop);
      end = System.currentTimeMillis();
      return (end-start);
	  }	
   }
   public long checkReferenceNamesPerf(CIMObjectPath cop) throws CIMException{
	  if(isAssociator(cop))
		return 0;
	  else {
      start = System.currentTimeMillis();
      getCClient().referenceNames(cop);
      end = System.currentTimeMillis();
 	  return (end-start);	
   }
   }
   public long checkReferencesPerf(CIMObjectPath cop) throws CIMException{
	  if(isAssociator(cop))
		return 0;
	  else {	  	
      start = System.currentTimeMillis();
      getCClient().references(cop);
      end = System.currentTimeMillis();
	  return (end-start);
   }
   }
   public Vector checkGetInstancePerf(CIMObjectPath cop) throws CIMException{
	  java.util.Vector v = new Vector();
      // Listing the names is not timed. Each getInstance is timed separately, and the Vector holds
      // one Long per instance in listing order, or is empty when there are no instances.
      Enumeration e = getCClient().enumerateInstanceNames(cop);
      while(e.hasMoreElements()){
		 CIMObjectPath op = (CIMObjectPath)e.nextElement();
		 start = System.currentTimeMillis();
         // The flags request inherited as well as local properties, with qualifiers and class
         // origin, and the null property list asks for all properties.
         getCClient().getInstance(op, false, true, true, null);
         end = System.currentTimeMillis();
		 v.add(new Long(end-start));
      }
      return v;
   }
}
