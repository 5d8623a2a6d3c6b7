/*
 * Filters instances pushed by a provider through a condition and hands each match to the
 * subclass's accept, logging it at trace level when a logger is set. test is the public entry
 * point and accept is the sink that subclasses implement. collector builds a receiver that adds
 * each match to a caller's collection. constrained wraps another receiver so an instance must pass
 * both conditions, and it delegates partial failures and the associator receiver to the inner
 * receiver. By default a partial failure is rethrown to the caller.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

import java.util.Collection;

public abstract class InstanceReceiver implements LoggingSymbols {
	private CxCondition cond;
	public AssociatorReceiver getAssociatorReceiver() {
		return null;
	}
	public CxCondition getCondition() {
		return cond;
	}
	private TalraNixLogger logger;

	protected abstract void accept ( CxInstance inst );
	public InstanceReceiver (CxCondition cond , TalraNixLogger logger  ) {
		this.cond = cond;
		this.logger  =  logger;
	}
	public InstanceReceiver ( CxCondition cond ) {
		this ( cond , null  ) ;
	}
	public InstanceReceiver () {
		// The no-argument form uses CxCondition.ALWAYS, so every non-null instance reaches accept.
		this ( CxCondition.ALWAYS );
	}
	public TalraNixLogger getLogger () {
		return logger  ;
	}
	public void setLogger ( TalraNixLogger logger ) {
		this.logger = logger ;
	}
	public void test ( CxInstance inst ) {
		// Null instances are dropped before the condition is consulted, but a null condition would
		// make this line throw.
		if ( inst!= null && cond.test(inst)) {
			if (logger!= null && logger.isEnabledFor(TalraNixPriority.TRACE1)){
				logger.trace1 ( " << "+inst.shortForm());
			}
			accept ( inst );
		}
	}
	public void test ( CxCondition path ){
		// A condition may stand in for an instance only when its domain's provider is a
		// PartialInstanceProvider; any other provider gets IllegalArgumentException.
		if ( path.getDomain().getProvider() instanceof PartialInstanceProvider) 
			try {
				test ( CxInstance.getInstance(path));
			}catch (InstanceNotFoundException infe){ assert false ; }
		else throw new IllegalArgumentException("Only PartialInstanceProviders can use a CIMCondition in place of a CIMInstance.");				
	}
	protected void accept ( CxCondition path ){
		// Same rule as the condition form of test, but the resolved instance goes straight to
		// accept, skipping the null check and this receiver's condition.
		if ( path.getDomain().getProvider() instanceof PartialInstanceProvider) 
			try {
				accept ( CxInstance.getInstance(path));
			}catch (InstanceNotFoundException infe){ assert false ; }
		else throw new IllegalArgumentException("Only PartialInstanceProviders can use a CIMCondition in place of a CIMInstance.");				
	}
	public boolean stillInterested () {
		return true ;
	}
	protected void partialFailure (PartialFailureException pfe ) throws PartialFailureException {
		throw pfe;
	}
	public void partialFailure (PartialFailureException pfe , CxClass cc )
			throws PartialFailureException {
		// Tags the failure as namespace:class before passing it on, so namespace root and class
		// Foo give root:Foo.
		pfe.initAffectedClassName(cc.getNamespace().getName()+":"+cc.getName());
		partialFailure(pfe);
	}
	public static InstanceReceiver collector(
		final CxCondition cond, final Collection c, TalraNixLogger logger ) {
		return new InstanceReceiver(cond, logger ) {
			public void accept(CxInstance inst){
				c.add ( inst );
			}
		};
	}
	public static InstanceReceiver collector(
		final CxCondition cond, final Collection c ) {
		return collector ( cond , c  , null );
	}
	public static InstanceReceiver constrained(
		final CxCondition cond, final InstanceReceiver r , TalraNixLogger logger) {
		return new InstanceReceiver ( cond , logger ) {
			protected void accept (CxInstance inst) {
				// Calling r.test rather than r.accept makes the inner receiver apply its own
				// condition too, so only instances passing both conditions are kept.
				r.test(inst);
			}
			protected void partialFailure (PartialFailureException pfe )
					throws PartialFailureException {
				r.partialFailure(pfe);
			}
			public AssociatorReceiver getAssociatorReceiver () {
				return r.getAssociatorReceiver();
			}
		};
	}	
	public static InstanceReceiver constrained( final CxCondition cond, final InstanceReceiver r	) {
		return constrained ( cond , r , null ) ;
	}	
}
