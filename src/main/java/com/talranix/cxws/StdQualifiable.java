/*
 * Holds the qualifiers of a model element, merged at construction from the element's own
 * qualifiers and those its source lets it inherit. Reads go through a synchronized getter, and add
 * or remove build a new array instead of editing the old one, so a reader keeps a consistent
 * snapshot. verifyQualifiers checks each qualifier's scope against the subclass's scope name.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.NotAllowedException;

import java.util.ArrayList;
import java.util.Collection;

public abstract class StdQualifiable  implements CxQualifiable {
	private CxQualifier[] qualifiers;

	synchronized private CxQualifier[] getRawQualifiers() {
	
		return qualifiers;
	}	

	protected StdQualifiable( CxQualifier[] qualifiers , StdQualifiable source ) {
	
		// The list starts with the source's inheritable qualifiers, so a local qualifier with the
		// same definition replaces or must match an inherited one.
		ArrayList inheritable = new  ArrayList()  ;
		if ( source != null)  source .getInheritableQualifiers ( inheritable ) ;
	
		for ( int i = 0 ; i < qualifiers.length ; i ++ ) {
	
			CxQualifier q = qualifiers[i];
			boolean found = false;
			for ( int j = 0; j < inheritable.size(); j ++ ) {
				CxQualifier existingQual = (CxQualifier)inheritable.get(j);
				// Definitions match by identity. If overriding is allowed the local qualifier
				// takes the slot; otherwise the two must be equivalent or NotAllowedException is
				// thrown. Either way the local qualifier is not appended again.
				if ( q.getDefinition() == existingQual.getDefinition() ){
					if (existingQual.allowOverride()) {
						inheritable.set(j, q);
					} 
					else if (!existingQual.equivalent(q)) {
						throw  new NotAllowedException("Can't override qualifier " + q.getName())  ;
					}
					found = true;
					break;
				} 
				

			}
			if(!found) inheritable.add(q);
		}
	
		this .qualifiers = new CxQualifier [ inheritable.size() ] ;
		inheritable.toArray(this.qualifiers) ;
	}	

	protected void verifyQualifiers( CxQualifier[] qualifiers)  throws CxQualifierDefinition.InapplicableException {
		for ( int i = 0 ; i < qualifiers.length ; i ++ ) {
	
			if (!qualifiers[i].getDefinition().getScope().hasScope( getScopeName())) 
				throw new CxQualifierDefinition.InapplicableException (qualifiers[i].getDefinition(), this);
		}
	}	
	protected boolean hasInvalidValueMap(CxNamespace ns) {
		CxQualifierDefinition valuesQualDef = ns.getQualifierDefinition("Values");
		CxQualifierDefinition valuemapQualDef = ns.getQualifierDefinition("ValueMap");
		// True only when both qualifiers are present and their arrays differ in length, for
		// example three Values against two ValueMap entries.
		return (valuesQualDef.isPresent(this) && valuemapQualDef.isPresent(this) && ((Object[]) valuesQualDef.get(this)).length != ((Object[]) valuemapQualDef.get(this)).length);
	}
	private void getInheritableQualifiers ( Collection  c ) {
	
		CxQualifier[] qualifiers = getRawQualifiers ()  ;
		for ( int i = 0 ; i < qualifiers.length ; i ++ )
			if ( qualifiers[i] .allowInheritance())
				c.add ( qualifiers[i] ) ;	
	
		return ;
	}	
	public CxQualifier getQualifier ( CxQualifierDefinition qd ) {
	
		CxQualifier[] qualifiers = getRawQualifiers ()  ;
	
		for ( int i = 0 ; i < qualifiers.length ; i ++ )
			if ( qualifiers[i].getDefinition() == qd ) 
				return qualifiers[i] ;	
	
		return null ;
	}	
	public CxQualifier[] getQualifiers (){
		return (CxQualifier[]) getRawQualifiers().clone();
	}
	public synchronized void addQualifier ( CxQualifier q ) {
	
		CxQualifier[] qs = new CxQualifier [ qualifiers.length +1 ] ;
	
		for ( int i = 0 ; i < qualifiers.length ; i ++ )
			qs [i] = qualifiers[i] ;
		qs[qualifiers.length] = q ;
	
		qualifiers = qs ;
	}	
	public synchronized void removeQualifier (CxQualifier  q ){
		int qi = 0 ;
		// Finds the first element identical to q; if none matches, the array is left unchanged.
		for ( ;qi < qualifiers.length && qualifiers[qi] != q ;qi ++ );
	
		if ( qi < qualifiers.length ){
			CxQualifier[] qs = new CxQualifier [ qualifiers.length -1 ] ;
			for ( int i = 0 ; i  < qualifiers.length -1 ; i ++ ){
				// Entries before qi copy straight across and later ones shift down by one, so
				// removing index 1 of [a,b,c] gives [a,c].
				qs[i] = qualifiers[ i< qi? i : i+1 ] ;
			}
			qualifiers = qs  ;
		}
	
	}	
}
