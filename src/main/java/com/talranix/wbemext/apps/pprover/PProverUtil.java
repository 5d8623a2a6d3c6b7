/*
 * Wraps CIMClient lookups and comparisons used by the provider checks: it lists class or instance
 * object paths, expands a class-name glob against the server's class names, selects classes by
 * their Provider qualifier, compares two instances property by property, and walks a class's
 * superclass chain. Every method is static and takes the client as an argument, so the only state
 * they share is the verbose flag. Lookup failures are printed or swallowed, and the methods return
 * whatever they gathered before the failure, often an empty Vector.
 */
package com.talranix.wbemext.apps.pprover;

import com.talranix.wbemext.apps.mofDumper.GlobCompiler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMClient;

public class PProverUtil {
	
   /**
    * Process-wide switch; in this class it only gates the diagnostic line that compareCIMProperty
    * prints for a key mismatch.
    */
   public static boolean verbose=false;

   /**
    * Gets a collection of class names.
    * 
    * @param cclient The reference to the client.  
    * @return A collection of class names.
    */
   public static Vector classCOPCollection(CIMClient cclient){
      Vector classCOPCollection = new Vector();
      CIMObjectPath cop = new CIMObjectPath();
      try{
         // Starts from an empty object path with the deep flag set, so subclasses at every depth
         // are listed, not just the top-level classes.
         Enumeration e = cclient.enumerateClassNames(cop, true);
         while(e.hasMoreElements()){
            CIMObjectPath op = (CIMObjectPath)e.nextElement();
            classCOPCollection.add(op);
         }
      }catch(CIMException cime){
         // On a CIMException the error is printed and the paths collected before the failure are
         // still returned.
         System.err.println("<CIMEXCEPTION> " + cime + "\n" + cime.getStackTrace());
      }
      return classCOPCollection;
   }

   /**
    * Converts a classname glob to a collection of real class names.
    */
   public static Vector classNameGlob(CIMClient cclient, String className){
      Vector matches;
      Vector v = new Vector();
      
      // Short-cut for non-globs
      if (!GlobCompiler.containsMetacharacters(className)) {
         v.add(className);
         return v;
      }
      
      matches = new Vector();
      // Matching is case-insensitive, and find() below accepts a match anywhere in the name unless
      // the compiled pattern is anchored.
      Pattern pattern = GlobCompiler.compileGlob(className, Pattern.CASE_INSENSITIVE);
      try {
         Enumeration en = null; 
         try {
            // If listing from an empty path throws anything, the listing is retried with a null
            // path; a CIMException from the retry is caught below.
            en = cclient.enumerateClassNames(new CIMObjectPath(), true);
         } catch (Throwable thr) {
            en = cclient.enumerateClassNames(null, true);
         }
         while (en.hasMoreElements()) {
            CIMObjectPath cop = (CIMObjectPath)en.nextElement();
            String name = cop.getObjectName();
            Matcher matcher = pattern.matcher(name);
            if (matcher.find())
               matches.add(name);
         }
      } catch (CIMException ex) {
         System.err.println(ex.getMessage());
      }
      // When nothing matches, or the listing failed, the glob text itself becomes the single
      // entry, so callers always get at least one name back.
      if (matches.size() > 0)
         v.addAll(matches);
      else
         v.add(className);
      return v;
   }

   
   /**
    * Gets the class object paths whose Provider qualifier matches the given provider name or glob.
    * 
    * @param cclient The reference to the client.  
    * @param provider The name of the provider.
    * @return Collection .
    */
   public static Vector getClassesForProvider(CIMClient cclient, String provider){
	  String PROVIDER = "Provider";
      Vector classCOPCollection = null;
      // The glob is compiled even for plain names, though only the glob branch below uses it.
      Pattern pattern = GlobCompiler.compileGlob(provider, Pattern.CASE_INSENSITIVE);
      try{
    	 if (!GlobCompiler.containsMetacharacters(provider)) {
			// A plain name goes to collectCOP, which treats it as a regular expression rather than
			// a glob, so it also selects providers whose names merely contain it.
			classCOPCollection = collectCOP(cclient, provider);
    	 }
    	 else {
			classCOPCollection = new Vector();
            Enumeration e = cclient.enumerateClassNames(new CIMObjectPath(), true);
            while (e.hasMoreElements()){
               CIMObjectPath op = (CIMObjectPath)e.nextElement();
			   // fully populate the CIMClass to get the Provider Qualifier
               CIMClass cclass = cclient.getClass(op, false, true, true, null);
               CIMQualifier cqProvider = cclass.getQualifier(PROVIDER);
			   if (cqProvider != null) {
				   if (cqProvider.getValue() != null){
					 // Assumes the Provider qualifier holds a String; a value of any other type
					 // fails this cast.
					 String providerName = (String)cqProvider.getValue().getValue();
					 Matcher matcher = pattern.matcher(providerName);
					 if (matcher.find()){
						System.out.println("find: " + op);
						classCOPCollection.add(op);
					 }
				   }
			   }
            }
         }
      }catch(CIMException cime){
         // A CIMException ends the scan; classes matched before it are still returned.
         cime.printStackTrace();
      }
      if (classCOPCollection != null) {
          for (int i=0; i<classCOPCollection.size(); i++){
             System.out.println("Provider COP: " + classCOPCollection.elementAt(i));
          }
      }
      return classCOPCollection;
   }

   /**
    * Returns the paths of classes whose Provider qualifier contains a case-insensitive match for
    * provider. For example, "disk" selects a class whose qualifier reads "MyDiskProvider". Each
    * class costs one full getClass round trip.
    */
   private static Vector collectCOP(CIMClient cclient,String provider) {
	   String PROVIDER = "Provider";
       Vector classCOPCollection = new Vector();
	   // Here provider is a regular expression, so any regex metacharacters in it keep their regex
	   // meaning.
	   Pattern pattern = Pattern.compile(provider, Pattern.CASE_INSENSITIVE);
       try{
		   Enumeration e = cclient.enumerateClassNames(new CIMObjectPath(), true);
           while (e.hasMoreElements()){
			   CIMObjectPath op = (CIMObjectPath)e.nextElement();
               CIMClass cclass = cclient.getClass(op, false, true, true, null);
               CIMQualifier cqProvider = cclass.getQualifier(PROVIDER);
			   if (cqProvider != null) {
				   if (cqProvider.getValue() != null){
					 String providerName = (String)cqProvider.getValue().getValue();
					 Matcher matcher = pattern.matcher(providerName);
					 if (matcher.find()){
						classCOPCollection.add(op);
					 }
				   }
			   }
		   }
       } catch(CIMException cime) {
		   cime.printStackTrace();
	   }	
       // Each collected path is printed with a tag that differs from the one the caller uses for
       // its own listing.
       for (int i=0; i<classCOPCollection.size(); i++){
           System.out.println("Provider COP_I: " + classCOPCollection.elementAt(i));
       }
       return classCOPCollection;
   }
   
   /**
    * Gets a collection of instance COP .
    * 
    * @param cclient The reference to the client.  
    * @param cop The reference to the CIMObjectPath.
    * @return A collection of instance COPs; CIMExceptions are ignored.
    */
   public static Vector instanceCOPCollection(CIMClient cclient, CIMObjectPath cop){
      Vector instanceCOPCollection = new Vector();
      try{
         Enumeration e = cclient.enumerateInstanceNames(cop);
         while(e.hasMoreElements()){
            CIMObjectPath op = (CIMObjectPath)e.nextElement();
            instanceCOPCollection.add(op);
         }
      }catch(CIMException cime){
      }
      // Any CIMException is dropped silently, so an empty result can mean either no instances or a
      // failed call.
      return instanceCOPCollection;
   }

   /**
    * Compare the parameter according to the operation set.
    */
   public static boolean compareCIMInstances(CIMInstance ci, CIMInstance ci2){

      Vector civ;
      Vector ci2v;

      // validated starts true and is only ever cleared. Every check runs even after one has
      // failed, because &= always evaluates its right side.
      boolean validated = true;

      // Class names compare case-insensitively, while object paths compare with equals.
      if (!ci.getClassName().equalsIgnoreCase(ci2.getClassName())) {
         validated = false;
      }
      if(!ci.getObjectPath().equals(ci2.getObjectPath())){
         validated = false;
      }
      
      civ = ci.getKeyValuePairs();
      ci2v = ci2.getKeyValuePairs();
      validated &= compareKeyValuePairs(civ, ci2v);
      
      civ.clear();
      ci2v.clear();
      // Properties go through the same name-indexed comparison as the keys.
      civ = ci.getProperties();
      ci2v = ci2.getProperties();
      validated &= compareCIMProperties(civ, ci2v);

      return validated;
   }
   
   /**
    * Order-independent comparison: the sizes must match, the first vector is indexed by property
    * name, and each entry of the second must find a same-named entry that passes
    * compareCIMProperty. For example, [A,B] against [B,A] is equal. If kvp repeats a name, the
    * later entry overwrites the earlier one in the table, so duplicates are not paired one to one.
    */
   public static boolean compareKeyValuePairs(Vector kvp, Vector kvp2) {
       if (kvp.size() != kvp2.size())
           return false;

       // Two empty vectors skip both loops and compare equal.
       if (kvp.size() > 0) {
          CIMProperty cp1, cp2;
          Hashtable ht = new Hashtable();
          for (int i = 0; i < kvp.size(); i ++) {
               cp1 = (CIMProperty)kvp.elementAt(i);
              ht.put(cp1.getName(), cp1);
          }
          for (int i = 0; i < kvp2.size(); i ++) {
               cp2 = (CIMProperty)kvp2.elementAt(i);
              String name = cp2.getName();
              if (ht.get(name) == null)
                  return false;
              if (!compareCIMProperty((CIMProperty)ht.get(name), cp2))
                  return false;
          }
       }
       return true;
   }
   
   public static boolean compareCIMProperties(Vector v, Vector v2){
       // Applies the same size, name and per-property rules as for key-value pairs.
       return compareKeyValuePairs(v, v2);
   }
   
   /**
    * Checks run in this order: key and reference flags, type code, array and reference typing,
    * type size, the case-sensitive name, then the values. Only a key mismatch is logged, and only
    * when verbose is set.
    */
   public static boolean compareCIMProperty(CIMProperty cp, CIMProperty cp2){
       if (cp.isKey() != cp2.isKey()){
           if(verbose) System.err.println("<compareCIMProperty> noncompatible key");
           return false;
       }

       if (cp.isReference() != cp2.isReference())
           return false;

       if (cp.getType().getType() != cp2.getType().getType())
           return false;

       if (cp.getType().isArrayType() != cp2.getType().isArrayType())
           return false;

       if (cp.getType().isReferenceType() != cp2.getType().isReferenceType())
           return false;
      
       if (cp.getType().getSize() != cp2.getType().getSize())
           return false;

       if (!cp.getName().equals(cp2.getName()))
          return false;

       CIMValue cv = cp.getValue();
       CIMValue cv2 = cp2.getValue();
       // Two absent values count as equal; if only one is absent, the properties differ.
       if (cv == null && cv2 == null) {
           return true;
       } else if (cv == null || cv2 == null) {
           return false;
       } else {
           // Values compare by their string form, so any two values that print identically count
           // as equal.
           if (!cv.toString().equals(cv2.toString()))
              return false;
       }

       return true;
   }
  
	
	/**
	 * Check if the given class name is derived from superClass.
	 */
	public static boolean isDerivedFrom(CIMClient cclient, String className, String superClass) throws CIMException {
		// Recurses up the superclass chain with one getClass round trip per level, comparing
		// superclass names case-sensitively. Example: if C extends B and B extends A,
		// isDerivedFrom(C, "A") sees B, recurses on B, sees A and returns true. className itself
		// is never compared, so isDerivedFrom(A, "A") is false.
		boolean isDerivedFrom = false;
		CIMObjectPath op = new CIMObjectPath(className);
		CIMClass cimClass = cclient.getClass(op, false, true, true, null);
		String sClassName = cimClass.getSuperClass();
		// A null or empty superclass marks the root and ends the walk with false.
		if (sClassName != null && sClassName.length() > 0) {
			if(sClassName.equals(superClass))
				isDerivedFrom  = true;
			else 
				isDerivedFrom = isDerivedFrom(cclient, sClassName, superClass); 
		}
		return isDerivedFrom;
	}
 
}
