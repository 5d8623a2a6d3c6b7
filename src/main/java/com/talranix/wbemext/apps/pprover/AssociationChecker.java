/*
 * Runs association checks for a provider against a CIM server reached through getCClient(), and
 * sends each failure to getReporter(). Most public checks first pass any class that
 * isClassAssociator rejects. They then query the server with references, referenceNames,
 * associatorNames, enumerateInstanceNames and getInstance, and compare object paths either with
 * equals or through hash tables keyed by the lowercased path string. The getReferenceHolder
 * overloads gather reference values or reference key properties for the count checks. Apart from
 * the static logger and testClassName, the checks share no state, so they can be called in any
 * order.
 */
package com.talranix.wbemext.apps.pprover;

import com.talranix.log.TalraNixLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;

/**
 * Checks the association logic of a provider: valid reference targets,
 * reference consistency, two-way references, duplicates, reference integrity,
 * reference counts and association qualifiers.
 * 
 * Checks on classes that are not association classes pass, except
 * checkAssociationByRef, which applies only to non-association classes.
 */
public class AssociationChecker extends ProviderChecker {

	private static TalraNixLogger logger = TalraNixLogger.getLogger(AssociationChecker.class.getName());
	public static String testClassName;

	/**
	 * The result is exactly what checkValidTarget returns; this method only adds the report that
	 * names the class and the instance path.
	 */
	public boolean checkReference(CIMClass cClass, CIMInstance ci) throws CIMException {
		// applies to association classes only; returns true if this test
		// does not apply.
		if (!isClassAssociator(cClass))
			return true;
		boolean validated = true;

		validated = checkValidTarget(ci);
		// check the valid target.
		if (!validated) {
			getReporter().error("checkReference",
					"[checkReference] " + cClass.getName() + " failed check valid target test"
							+ "for Object path: " + ci.getObjectPath().toString());
		}

		return validated;
	}

	/**
	 * Walks every reference property that names a class, enumerates all instance names of that
	 * class, and runs three steps on each one: awareness, consistency, then getInstance. The
	 * awareness and consistency results are only reported, because the getInstance step reassigns
	 * valid. The return value is therefore true only if the last enumerated target could be
	 * fetched. An instance with no properties, no typed references, or no target instances returns
	 * false.
	 */
	private boolean checkValidTarget(CIMInstance ci) throws CIMException {
		boolean valid = false;

		Vector propv = ci.getProperties();
		if (propv.size()==0) {
			valid = false;
		} else {

			for (int i = 0; i < propv.size(); i++) {
				CIMProperty cp = (CIMProperty) propv.elementAt(i);
				if (cp.isReference()) {
					CIMDataType cdt = cp.getType();
					String s = cdt.getRefClassName();
					if (s != null) {
						// Every instance of the referenced class is checked, not only the path
						// that this association instance holds.
						Enumeration e = getCClient().enumerateInstanceNames(new CIMObjectPath(s));
						while (e.hasMoreElements()) {
							CIMObjectPath op = (CIMObjectPath) e.nextElement();
							// The association's own class name, taken from the instance path, is
							// passed as the result-class filter for referenceNames.
							valid = targetAwareAssoc(op, ci.getObjectPath().getObjectName());
							if (!valid) {
								getReporter().error(
										"targetAwareAssoc",
										"[checkValidTarget] " + op.getObjectName()
												+ " is not aware of its referencing target.");
							}
							
							valid = checkRefConsistency(op,ci.getObjectPath().getObjectName());
							
							if(!valid){
								getReporter().error(
										"checkRefConsistency",
										"[checkValidTarget] failed reference consistency test.");
							}
							
							// localOnly false, qualifiers and class origin included, and a null
							// property list, which in CIM means all properties.
							CIMInstance tmpci = getCClient().getInstance(op, false, true, true, null);
							if (tmpci == null) {
								valid = false;
								getReporter().error(
										"checkValidTarget",
										"[checkValidTarget] " + ci.getClassName()
												+ " Failed valid target test.");
							} else {
								valid = true;
							}

						}
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Collects the reference names of the referenced object for the given
	 * association class and checks that at least one instance name of that
	 * association class is among them. This tells whether the referenced
	 * object is aware of the association it participates in.
	 */
	private boolean targetAwareAssoc(CIMObjectPath cop, String refName) throws CIMException {

		// Keys are lowercased path strings, so the lookup ignores case, but a hit still has to
		// pass equals on the original paths. If either enumeration is empty the method returns
		// false, and it returns true on the first path found in both.
		Hashtable hs = new Hashtable();

		Enumeration e = getCClient().referenceNames(cop, refName, null);

		while (e.hasMoreElements()) {
			CIMObjectPath op = (CIMObjectPath) e.nextElement();
			hs.put(op.toString().toLowerCase(), op);
		}

		Enumeration refe = getCClient().enumerateInstanceNames(new CIMObjectPath(refName));

		while (refe.hasMoreElements()) {
			CIMObjectPath refop = (CIMObjectPath) refe.nextElement();
			String name = refop.toString().toLowerCase();
			CIMObjectPath tmpop = (CIMObjectPath) hs.get(name);
			if (tmpop != null) {
				if (tmpop.equals(refop)) {
					return true;
				}
			}

		}

		return false;
	}
	
	/**
	 * Asks referenceNames twice with the same arguments and requires the second answer to match
	 * the first. Every path must be found in the first listing and be equal to it, and the counts
	 * must match. A path repeated within one listing fills a single table slot but counts each
	 * time, so three results followed by the same three give true, while three followed by two
	 * give false. Two empty answers give true.
	 */
	private boolean checkRefConsistency(CIMObjectPath cop, String refName) throws CIMException {

				
		Hashtable ht = new Hashtable();
		
		int numRef = 0; 
		int numRefOP  = 0;

		Enumeration e = getCClient().referenceNames(cop, refName, null);

		while (e.hasMoreElements()) {
			CIMObjectPath op = (CIMObjectPath) e.nextElement();
			ht.put(op.toString().toLowerCase(), op);
			numRef++;
		}
		
				// A second, independent call, so any answer that changes between calls is caught.
				Enumeration ope = getCClient().referenceNames(cop, refName, null);
				while (ope.hasMoreElements()) {
					CIMObjectPath nop = (CIMObjectPath) ope.nextElement();
					String name = nop.toString().toLowerCase();
					CIMObjectPath tmpop = (CIMObjectPath) ht.get(name);
					if (tmpop == null) {
						return false;
					}else{
						if(!tmpop.equals(nop)){
							return false;
						}
						
					}
					numRefOP++;
		}
				
		if(numRef!=numRefOP){
			return false;
		}

		return true;
	}

	/**
	 * Needs exactly two reference properties, otherwise it returns false without a report. The
	 * first reference is the source and the second is the expected target; which is which depends
	 * on the order getProperties returns.
	 */
	public boolean check2WayReference(CIMClass cClass, CIMInstance ci) throws CIMException {

		if (!isClassAssociator(cClass))
			return true;
		boolean isContained = false;
		Vector v = ci.getProperties();
		Vector v2 = new Vector();

		for (int i = 0; i < v.size(); i++) {
			CIMProperty cp = (CIMProperty) v.elementAt(i);
			if (cp.isReference()) {
				v2.add(cp);
			}
		}

		if (v2.size() != 2) {
			return false;
		}

		CIMObjectPath aOP = (CIMObjectPath) ((CIMProperty) v2.elementAt(0)).getValue().getValue();
		CIMObjectPath refOP = (CIMObjectPath) ((CIMProperty) v2.elementAt(1)).getValue().getValue();
		// Arguments are source path, association class, result class (the target's class name),
		// and null role and result role. The test passes if any returned associator equals the
		// second reference.
		Enumeration ae = getCClient().associatorNames(aOP, ci.getObjectPath().getObjectName(),
				refOP.getObjectName(), null, null);

		while (ae.hasMoreElements()) {
			CIMObjectPath tmpop = (CIMObjectPath) ae.nextElement();
			if (tmpop.equals(refOP)) {
				isContained = true;
			} else {
				// Other associators only raise a warning, so any single match is enough to pass.
				getReporter().warn(
						"check2WayReference",
						tmpop.getObjectName() + " does not contain: ref2 "
								+ refOP.getObjectName());
			}
		}

		if (!isContained) {
			getReporter().error(
					"check2WayReference",
					"[check2WayReference] Class " + cClass.getName() + " failed 2way reference test ");
		}

		return isContained;

	}

	/**
	 * For each class referenced by the association instance, gets the
	 * association classes that reference it and checks that their instance
	 * names match the association instance itself.
	 */
	public boolean checkAssociation(CIMClass cClass, CIMInstance ci) throws CIMException {

		// applies to association classes only.
		if (!isClassAssociator(cClass))
			return true;

		// Holds only this instance's own path, and counterAssc stays 1. So every association class
		// found below must enumerate exactly one instance name, and it must be this one (ignoring
		// case).
		HashMap hs = new HashMap();
		String resultClass = cClass.getName();
		int counterAssc = 0;
		int counter = 0;
		CIMObjectPath asop = ci.getObjectPath();
		hs.put(asop.toString().toLowerCase(), asop);
		counterAssc++;

		Vector cpv = ci.getProperties();

		Vector tmpv = new Vector();

		if (cpv.size() > 0) {
			for (int i = 0; i < cpv.size(); i++) {
				CIMProperty cp = (CIMProperty) cpv.elementAt(i);
				CIMDataType cdt = cp.getType();
				if (cp.isReference()) {
					tmpv.add(cdt.getRefClassName());
				}
			}
		}
		if (tmpv.size() > 0) {
			for (int i = 0; i < tmpv.size(); i++) {
				String ops = (String) tmpv.elementAt(i);

				CIMObjectPath op = new CIMObjectPath(ops);
				// The query is made on a class path, so the results are cast to association
				// classes rather than instances. A null role and a null property list leave those
				// filters open.
				Enumeration e = getCClient().references(op, resultClass, null, true, true,
						null);

				while (e.hasMoreElements()) {
					CIMClass tmpci = (CIMClass) e.nextElement();
					String tmps = tmpci.getName();
					Enumeration xe = getCClient()
							.enumerateInstanceNames(new CIMObjectPath(tmps));
					while (xe.hasMoreElements()) {
						CIMObjectPath xci = (CIMObjectPath) xe.nextElement();
						CIMObjectPath tmp = (CIMObjectPath) hs.get(xci.toString().toLowerCase());
						// Any enumerated instance other than this one fails the check at once.
						if (tmp == null) {
							getReporter().error(
									"checkAssociation",
									"[checkAssociation] Class " + cClass.getName()
											+ " has none matching references ");
							
							return false;
						}
						counter++;
					}

					// Zero instances give counter 0, which is not 1, so an association class with
					// no instances also fails.
					if (counter != counterAssc) {
						getReporter().error("checkAssociation",
								"[checkAssociation] " + cClass.getName());
						return false;
					} else {
						// Reset so that each association class is counted against counterAssc on
						// its own.
						counter=0;
					}
					
				}
			}
		}
		
		return true;
	}

	/**
	 * Checks an association instance for duplicated references.
	 */
	public boolean checkDups(CIMClass cClass, CIMInstance ci) throws CIMException {

		if (!isClassAssociator(cClass))
			return true;

		boolean noDup = true;
		noDup = checkEnumInstancesNameDups(ci.getObjectPath());
		// noDup ends up holding this call's result. The error below is reported once for the
		// instance, on top of the per-duplicate errors reported inside.
		noDup = checkDupsOnInstance(cClass, ci);

		if (!noDup) {
			getReporter().error(
					"checkDups",
					"[checkDups]  Class name " + cClass.getName()
							+ " has duplications for Object path "
							+ ci.getObjectPath().toString());
		}

		return noDup;
	}

	// a test to check for duplication
	// of associators.... That is, each instance name enumerated
	// for the associations of a referenced class must be unique.

	private boolean checkDupsOnInstance(CIMClass cClass, CIMInstance ci) throws CIMException {

		HashMap hs = new HashMap();
		Vector cpv = ci.getProperties();
		Vector v = new Vector();
		String resultClass = cClass.getName();
		CIMProperty cp = null;
		CIMObjectPath pathHolder = null;

		boolean isOk = true;
		// An instance with no properties fails without a report, while an instance with properties
		// but no references fails with a warning.
		if (cpv.size() == 0)
			return false;

		// goes through each of the references of this
		// instance and then gets each one of those cclasses
		// associated with them.
		// then enumerates the instance names of each association,
		// clears the hashmap, loops through it, and stores.
		// each instance name must be unique to the table,
		// otherwise an error is reported.

		for (int i = 0; i < cpv.size(); i++) {
			cp = (CIMProperty) cpv.elementAt(i);
			if (cp.isReference()) {
				v.add(cp.getType().getRefClassName());
			}
		} // end for
		if (v.size() == 0) {
			getReporter().warn("checkDupsOnInstance",
					cClass.getName() + " has no references ");
			return false;
		}

		for (int i = 0; i < v.size(); i++) {
			CIMObjectPath rop = new CIMObjectPath((String) v.elementAt(i));

			Enumeration e = getCClient().references(rop, resultClass, null, true, true, null);
			// The table is cleared for each referenced class. Duplicates are therefore found
			// across all association classes returned for one referenced class, for example when
			// two of them enumerate the same path, but not across different referenced classes.
			hs.clear();
			while (e.hasMoreElements()) {
				CIMClass cc = (CIMClass) e.nextElement();

				Enumeration xe = 
					getCClient().enumerateInstanceNames(new CIMObjectPath(cc.getName()));
				
				while (xe.hasMoreElements()) {
					CIMObjectPath xop = (CIMObjectPath) xe.nextElement();
					// Every enumerated instance is fetched, even though the fetched instance is
					// only read for the duplicate error message.
					CIMInstance ci2 = getCClient().getInstance(xop, false, true, true, null);
					pathHolder = (CIMObjectPath) hs.get(xop.toString().toLowerCase());

					if (pathHolder != null) {
						getReporter().error(
								"checkDupsOnInstance_e02",
								"[checkDupsOnInstance] duplication in reference for "
										+ pathHolder + " for Object path "
										+ ci2.getObjectPath().toString());
						isOk = false;
					} else {
						hs.put(xop.toString().toLowerCase(), xop);
					}

				}
			}

		}
		return isOk;

	}

	/**
	 * Checks the reference integrity of an association instance: the first
	 * key reference of the instance must be among the instance names enumerated
	 * for it.
	 */

	public boolean checkRefIntegrity(CIMClass cClass, CIMInstance ci) throws CIMException {

		if (!isClassAssociator(cClass))

			return true;

		boolean isValid = true;

		// Result and failure both come from compareRefObjectPath; this method only adds the report
		// with the instance path.
		isValid = compareRefObjectPath(cClass, ci);

		if (!isValid) {
			getReporter().error(
					"checkRefIntegrity",
					"[checkRefIntegrity] Class " + cClass.getName()
							+ " has failed reference integrity test for Object path "
							+ ci.getObjectPath().toString());
		}

		return isValid;

	}

	/**
	 * Reads only reference keys of the instance's object path. Fewer than two returns false, and
	 * more than two also returns false because isContained is never set. With exactly two, only
	 * the first reference is tested.
	 */
	public boolean compareRefObjectPath(CIMClass cClass, CIMInstance ci) throws CIMException {

		if (!isClassAssociator(cClass))
			return true;

		boolean isContained = false;
		Vector refHolder = new Vector();
		// These are the key properties of the instance's object path, so the reference values
		// checked are the instance's own.
		Vector keyHolder = ci.getObjectPath().getKeys();

		for (int i = 0; i < keyHolder.size(); i++) {
			CIMProperty cimProperty = (CIMProperty) keyHolder.elementAt(i);
			if (cimProperty.isReference()) {
				refHolder.add(cimProperty.getValue().getValue());
			}
		}// end for keyHolder.size()

		if (refHolder.size() < 2) {
			return false;
		}

		if (refHolder.size() == 2) {

			CIMObjectPath refOp = (CIMObjectPath) refHolder.elementAt(0);
			// The reference path itself is passed as the enumeration target, and containment is
			// then tested against that same path.
			Enumeration refxEn = getCClient().enumerateInstanceNames(refOp);
			isContained = examContaining(refxEn, refOp);
		}
		return isContained;
	}

	private boolean examContaining(Enumeration e, CIMObjectPath refOp) throws CIMException {

		boolean isContained = false;
		String refNS = refOp.getNameSpace();
		String objectName = refOp.getObjectName();
		String opLessNs;
		// Removes the first occurrence of the namespace string from the object name. For example,
		// refNS "ns" and objectName "a_ns_b" give "a__b", and a name that begins with "ns" loses
		// only that prefix.
		if (objectName.startsWith(refNS)) {
			opLessNs = objectName.substring(objectName.indexOf(refNS) + refNS.length());
		} else if (objectName.indexOf(refNS) >= 0) {
			opLessNs = objectName.substring(0, objectName.indexOf(refNS))
					+ objectName.substring(objectName.indexOf(refNS) + refNS.length(),
							objectName.length());
		} else {
			opLessNs = objectName;
		}

		CIMObjectPath tmpOp = new CIMObjectPath(refOp.toString());
		CIMObjectPath noNsOp = new CIMObjectPath(opLessNs);

		// The whole enumeration is read with no early exit, and containment is decided only by
		// equals against the unchanged refOp.
		while (e.hasMoreElements()) {
			CIMObjectPath op = (CIMObjectPath) e.nextElement();

			if (op.equals(refOp)) {
				isContained = true;
			}
		}

		return isContained;
	}

	/**
	 * 1. Enumerate all association instance names. 2. For each instance
	 * retrieved determine its key references. 3. Use the first referenced
	 * object path to get its instance and enumerate the instance names of its
	 * class. 4. Check that the referenced object path is contained within
	 * that set.
	 */
	public boolean isRefIntegrity(CIMObjectPath cop) throws CIMException {

		boolean isContained = false;
		Vector holdingVector = new Vector();
		CIMProperty cimProperty = null;

		// cop is used as the class whose association instance names are checked. With no instances
		// the method traces this and returns false.
		Enumeration e = getCClient().enumerateInstanceNames(cop);
		if (!e.hasMoreElements()) {
			getReporter().trace("no instance enumerated.");
		}
		while (e.hasMoreElements()) {
			CIMObjectPath op = (CIMObjectPath) e.nextElement();

			Vector v = op.getKeys();
			for (int i = 0; i < v.size(); i++) {
				cimProperty = (CIMProperty) v.elementAt(i);

				if (cimProperty.isReference()) {
					CIMObjectPath refOp = (CIMObjectPath) cimProperty.getValue().getValue();
					String refNS = refOp.getNameSpace();
					holdingVector.add(cimProperty);
				}
			}// end for v.size()
			// The first instance with fewer than two reference keys ends the whole method with
			// false, so later instances are not examined.
			if (holdingVector.size() < 2) {
				return false;

			}

			// Instances with more than two reference keys are skipped and leave isContained
			// unchanged. The returned value is the outcome for the last instance that had exactly
			// two.
			if (holdingVector.size() == 2) {

				CIMProperty cimProp = (CIMProperty) holdingVector.elementAt(0);
				CIMProperty cimProp2 = (CIMProperty) holdingVector.elementAt(1);
				String cPropName = cimProp.getName();

				CIMObjectPath op1 = (CIMObjectPath) cimProp.getValue().getValue();
				String newNS = op1.getNameSpace();

				// The first reference is fetched only to learn its class name, and that class's
				// instance names are then searched for the reference.
				CIMInstance ci = getCClient().getInstance(op1, false, true, true, null);
				CIMObjectPath cop1 = new CIMObjectPath(ci.getClassName());
				isContained = containingRef(cop1, op1);
				if (isContained) {
					logger.trace3("enumInstanceName(" + cop1 + ")" + " contains " + op1);
				}
			}
			// must clear to proceed into the next
			// set.
			holdingVector.clear();

		}// end while for instances

		return isContained;
	}

	/**
	 * A linear scan that uses equals and stops at the first match; false when the enumeration is
	 * empty.
	 */
	private boolean containingRef(CIMObjectPath cop, CIMObjectPath cop2) throws CIMException {

		Enumeration e = getCClient().enumerateInstanceNames(cop);
		while (e.hasMoreElements()) {
			CIMObjectPath op = (CIMObjectPath) e.nextElement();
			if (op.equals(cop2)) {
				return true;
			}
		} // end while
		return false;
	}

	/**
	 * Returns the values (object paths) of the instance's reference properties and skips any whose
	 * value or inner value is null.
	 */
	private Vector getReferenceHolder(CIMInstance cimInst) throws CIMException {
		Vector v = new Vector();

		Vector properties = cimInst.getProperties();
		for (int i = 0; i < properties.size(); i++) {
			CIMProperty cimProp = (CIMProperty) properties.elementAt(i);
			if (cimProp.isReference()) {
				if (cimProp.getValue() == null || cimProp.getValue().getValue() == null)
					continue;
				else
					v.add(cimProp.getValue().getValue());
			}
		}
		return v;
	}

	/**
	 * Like the instance overload, but reads only the reference keys of the path, so a non-key
	 * reference is not counted.
	 */
	private Vector getReferenceHolder(CIMObjectPath cop) throws CIMException {
		Vector v = new Vector();
		Vector keys = cop.getKeys();
		for (int i = 0; i < keys.size(); i++) {
			CIMProperty cimProp = (CIMProperty) keys.elementAt(i);
			if (cimProp.isReference()) {
				if (cimProp.getValue() == null || cimProp.getValue().getValue() == null)
					continue;
				else
					v.add(cimProp.getValue().getValue());
			}
		}
		return v;
	}

	/**
	 * Unlike the other overloads, this returns the CIMProperty objects, not values, and does not
	 * skip nulls. Results from different overloads can only be compared by size.
	 */
	private Vector getReferenceHolder(CIMClass cclass) throws CIMException {
		Vector v = new Vector();
		Vector keys = cclass.getKeys();
		for (int i = 0; i < keys.size(); i++) {
			CIMProperty cimProp = (CIMProperty) keys.elementAt(i);
			if (cimProp.isReference()) {
				v.add(cimProp);
			}
		}
		return v;
	}

	private Vector getReferenceHolder(String className) throws CIMException {

		// localOnly false, so key references inherited by the named class are counted too.
		CIMClass cc = getCClient().getClass(
				new CIMObjectPath(className), false, true, true, null);
		return getReferenceHolder(cc);

	}

	/**
	 * This check covers the non-association side. For each association that references this
	 * instance, the other end must see only that same association. No references at all gives
	 * false.
	 */
	public boolean checkAssociationByRef(CIMClass cClass, CIMInstance ci) throws CIMException {

		if (isClassAssociator(cClass))
			return true;

		boolean isSame = true;

		CIMObjectPath resultRefOp = null;

		CIMObjectPath sourceRefOp = ci.getObjectPath();

		Enumeration assocOpEn = getCClient().referenceNames(sourceRefOp);
		if (!assocOpEn.hasMoreElements()) {
			isSame = false;
		}
		while (assocOpEn.hasMoreElements()) {
			Vector refHolder = new Vector();
			CIMObjectPath assocOp = (CIMObjectPath) assocOpEn.nextElement();

			CIMInstance assocInstance = getCClient().getInstance(assocOp, false, true, true, null);

			Vector propertyV = assocInstance.getProperties();

			for (int i = 0; i < propertyV.size(); i++) {
				CIMProperty prop = (CIMProperty) propertyV.elementAt(i);
				if (prop.isReference()) {
					// Reference values are not checked for null here, unlike in
					// getReferenceHolder.
					refHolder.add(prop.getValue().getValue());
				}
			} // end for propertyV.size()

			// now that we have the references of this association
			// instance, check them depending on how many there are.

			if (refHolder.size() == 0) {
				getReporter().error("checkAssociationByRef_e02",
						"[checkAssociationByRef_e02] found no references in association for class "
								+ assocOp.getObjectName());
				isSame = false;
			} else if (refHolder.size() == 1) {
				getReporter().error("checkAssociationbyRef_e03",
						"[checkAssociationbyRef] only found one reference in association for class "
								+ assocOp.getObjectName());
				isSame = false;
			} else if (refHolder.size() == 2) {
				// An association that does not hold the source path among its two references is
				// passed over without any effect on the result.
				if (collectionContains(refHolder, sourceRefOp)) {
					resultRefOp = getOtherRefOP(refHolder, sourceRefOp);
					// Filtered by the association's class name, the other end's referenceNames
					// must return only assocOp. For example, if target T is referenced by
					// instances A1 and A2 of the same association class, then checking A1 reports
					// A2 as a mismatch.
					Enumeration tmpEn = getCClient().referenceNames(resultRefOp,
							assocOp.getObjectName(), null);
					while (tmpEn.hasMoreElements()) {
						CIMObjectPath tmpOp = (CIMObjectPath) tmpEn.nextElement();
						if (tmpOp.equals(assocOp)) {
						} else {
							getReporter().error(
									"checkAssociationByRef_e04",
									"[checkAssociationByRef] For class: "
											+ cClass.getName()
											+ ": none matching association object path from referenced source and target source.");
							isSame = false;
						}
					}
				} // end if collection
			}
			// more than 2 references.
			else {
				// More than two references never changes isSame; they only raise a warning when
				// verbose is set.
				if (verbose)
					getReporter().warn("checkAssociationByRef_w02",
							"more than 2 references.");
			}

		}
		return isSame;

	}

	private boolean collectionContains(Vector v, CIMObjectPath cop) throws CIMException {
		for (int i = 0; i < v.size(); i++) {
			// The searched path is the receiver of equals, so the vector's element type does not
			// matter to the call.
			if (cop.equals(v.elementAt(i))) {
				return true;
			}
		}
		return false;
	}

	private boolean enumContains(Enumeration e, CIMObjectPath cop) throws CIMException {

		Vector v = new Vector();
		// Reads the enumeration to the end, so the caller cannot iterate it again afterwards.
		while (e.hasMoreElements()) {
			CIMObjectPath op = (CIMObjectPath) e.nextElement();
			v.add(op);
		}
		return collectionContains(v, cop);
	}

	private CIMObjectPath getOtherRefOP(Vector v, CIMObjectPath cop) throws CIMException {

		CIMObjectPath op = null;

		// Returns the last element not equal to cop. For example, [S, T] with S gives T, and [S,
		// S] gives null.
		for (int i = 0; i < v.size(); i++) {
			if (cop.equals((CIMObjectPath) v.elementAt(i))) {

			} else {
				op = (CIMObjectPath) v.elementAt(i);
			}
		}

		return op;
	}

	public boolean checkPropagateQF(CIMClass cc) throws CIMException {

		if (!isClassAssociator(cc)) {
			return true;
		} else {
			Vector properties = cc.getProperties();
			for (int i = 0; i < properties.size(); i++) {
				CIMProperty cimProp = (CIMProperty) properties.elementAt(i);
				// Set before the qualifier test so that the reporter's context names the property
				// under examination.
				getReporter().setCurrentCimProperty(cimProp.getName());

				if (cimProp.getQualifier("Propagated") != null) {
					// A violation throws ErrorDiagnostic and stops the check instead of returning
					// false, so the method returns true whenever it returns at all.
					if (!cimProp.isKey())
						throw new ErrorDiagnostic("propagated qualifier on non-key property");
				}
			}
			return true;
		}
	}

	public boolean checkAggregationQF(CIMClass cClass) throws CIMException {

		if (!isClassAssociator(cClass))
			return true;
		boolean isAssocAlso = true;

		// Fails only when the Aggregate qualifier is present and the Association qualifier is
		// missing on the same class.
		if ((cClass.getQualifier("Aggregate") != null)
				&& (cClass.getQualifier("Association") == null)) {
			getReporter().error(
					"checkAggregationQF",
					"[checkAggregationQF] Class " + cClass.getName()
							+ " has aggregated qualifier but is not an assocation class ");
			isAssocAlso = false;
		}
		return isAssocAlso;
	}

	public boolean checkAssociationRefNumber(CIMClass cClass, CIMInstance ci) throws CIMException {

		if (!isClassAssociator(cClass))
			return true;

		boolean isAtLeast2 = true;

		CIMObjectPath op = ci.getObjectPath();
		// Counts non-null reference keys of the instance path. For example, a path with one
		// reference key and one string key counts 1, which is below two and so fails.
		Vector v = getReferenceHolder(op);

		if (v.size() < 2) {
			getReporter().error(
					"checkAssociationRefNumber",
					"[checkAssociationRefNumber] An instance of class "
							+ op.getObjectName() + " has less then 2 references.");
			isAtLeast2 = false;
		}

		return isAtLeast2;
	}

	/**
	 * When an association is defined as a subclass of another association,
	 * its instances must have the same number of references as its parent
	 * class.
	 */

	public boolean checkAssociationSubClass(CIMClass cClass, CIMInstance ci) throws CIMException {

		if (!isClassAssociator(cClass))
			return true;
		boolean isSame = true;

		Vector v = getReferenceHolder(ci.getObjectPath());

		if (cClass.getSuperClass() != null && cClass.getSuperClass().length()>0) {
			// The parent's count uses key references declared on the parent class. The child's
			// count uses the instance's own path.
			Vector v2 = getReferenceHolder(cClass.getSuperClass());
			// For example, a parent that declares two reference keys against an instance path with
			// three non-null reference keys is reported. A class with a null or empty superclass
			// name always passes.
			if (v2.size()!= v.size()) {
				getReporter().error(
						"checkAssociationSubClass",
						"[checkAssociationSubClass] Class " + cClass.getName()
								+ " has different reference numbers from its parent class " +
								"for the Object path " + ci.getObjectPath().toString());
				isSame = false;

			}
		}
		return isSame;
	}

}
