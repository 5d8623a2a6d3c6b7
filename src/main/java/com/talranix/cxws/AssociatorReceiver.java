package com.talranix.cxws;

import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.util.Iterator;

/**
 *  Class which tracks information about Associator Responsibilities.  An Associator
 *  Receiver has one core function -- it receives a list of Instances (generally
 *  through an InstanceReceiver made during a call from an InstanceProvider; however,
 *  there is no requirement that it be associated with that type of fetch) and filters
 *  the list so only adjacent objects get returned to the next level.
 *
 */
 
// Maybe this class shoulde be renamed AssociationAndResultFilteringReceiver
public class AssociatorReceiver extends InstanceReceiver {
    /** Log messages */
    private static TalraNixLogger logger = TalraNixLogger.getLogger(AssociatorReceiver.class.getName());

    /** Instance the associations are followed from */
    private CxInstance origin;
    
    /** Which property should be examined? */
    private String resultRole;
    
    /** Instances returned must be of this class */
    private CxClass resultClass;
    
    /** Receiver which receives the filtered set of results */
    private InstanceReceiver referenceReceiver;
    
    /** 
     * Constructor
     *
     * @param origin instance the associations are followed from
     * @param resultRole string name of the property which should be examined
     * @param resultClass Instances returned must be of this class
     * @param assocReceiver receiver which receives the filtered set of results
     */
    public AssociatorReceiver(CxInstance origin, String resultRole, 
			      CxClass resultClass, InstanceReceiver assocReceiver) {
	// A null role accepts any reference property, and a null result class applies no class filter.
	this.origin = origin;
	this.resultClass = resultClass;
	this.resultRole = resultRole;
	this.referenceReceiver = assocReceiver;
    }

    /**
     * Method called by provider; called once per instance which could possibly be an
     * associated object.
     *
     * @param inst Possible associated object.
     */
    public void accept(CxInstance inst) {
	// In Multiple Inheritance cases there can be multiple references
	// to the same object. But if the caller did not specify a role,
	// then there is only one legitimate reference, even if there are
	// two references to it in the data structure.
	boolean seenOrigin = false;
	
	// The level check keeps the message string from being built when tracing is off.
	if(logger.isEnabledFor(TalraNixPriority.TRACE2))
	    logger.trace2("  AssociatorReceiver accepting "+inst.toString());

	// Every property of the candidate is checked, so one candidate can pass several references
	// downstream.
	for(Iterator props = inst.getCimClass().getProperties(); props.hasNext();) {
	    CxProperty prop = (CxProperty) props.next();
	    
	    // We only care about reference properties
	    if(!prop.getType().isReferenceType()) 
		continue;

	    // If we were given a Role, does this property match it?
	    if(resultRole != null && !resultRole.equalsIgnoreCase(prop.getName()))
		continue;

	    // Nah...it passed those two tests. It probably matches.
	    CxInstance val = (CxInstance) prop.get(inst);

	    // If no role name was given, the first reference back to
	    // the origin is the origin's own end of the association
	    if(seenOrigin == false && resultRole == null && val != null && val.equals(origin)) {
		// This one matches, just ignore it and continue.
		// Except do remember that we saw that one item
		// which matched.
		seenOrigin = true;
		// Only the first reference back to the origin is skipped. A later one is passed on like
		// any other reference.
		continue;
	    }
 
	    // An unset reference has nothing to pass on.
	    if(val == null)
		continue;

	    // If we were given a specific Result Class, does this result match that class?
	    if(resultClass == null || val.getCimClass().derivesFrom(resultClass)) {
		if(logger.isEnabledFor(TalraNixPriority.TRACE2))
		    logger.trace2("    AssociatorReceiver selects "+val.toString());
		referenceReceiver.test(val);
	    } else {		
		// Does the result match the expected class across the bridge?
		if(val.getCimClass().getNamespace() != resultClass.getNamespace()) {
		    // Namespaces are compared by identity. Only when they differ is the result class
		    // looked up by name in the value's own namespace.
		    CxClass tempClass = val.getCimClass().getNamespace().getExpectedClass(resultClass.getName());

		    if(val.getCimClass().derivesFrom(tempClass)) {
			logger.infoMessage("Cross-namespace association. Allowing "+val.getCimClass().shortForm()+
					   " for "+resultClass.shortForm());
			// Each match found this way is logged at info level, once per forwarded reference.
			referenceReceiver.test(val);
		    }
		}
	    }
	}
    }

    public AssociatorReceiver getAssociatorReceiver() { return this; }
    public String getResultRole() {     return resultRole; }
    public CxClass getResultClass() {     return resultClass; }
    public InstanceReceiver getReferenceReceiver() { return referenceReceiver; }

    /**
     * Partial failures are handed to the downstream receiver rather than handled here.
     */
    protected void partialFailure(PartialFailureException pfe) throws PartialFailureException {
	referenceReceiver.partialFailure(pfe);
    }

    /**
     * Interest follows the downstream receiver, so this one stops wanting results when it does.
     */
    public boolean stillInterested() { return referenceReceiver.stillInterested();    }
}
