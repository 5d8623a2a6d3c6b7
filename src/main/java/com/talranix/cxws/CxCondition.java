/*
 * Builds boolean predicates over CxInstance objects as trees of nodes and evaluates them. The
 * static factories (and, or, not, domain, precondition, equals) fold the shared ALWAYS and NEVER
 * singletons, compared by identity, and some detectable contradictions before allocating a node.
 * Each node answers five questions: test for a concrete instance, getRestriction for the one value
 * a property is pinned to, getDomain for the class its instances belong to, forReference to carry
 * the condition across a reference property, and potentiallySatisfiedBy to rule out classes.
 * Composite nodes answer by recursing into their children.
 */
package com.talranix.cxws;

import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

public abstract class CxCondition {
	public static TalraNixLogger logger = TalraNixLogger.getLogger(CxCondition.class.getName());

	/**
	 * Sentinel type for getRestriction and getUniqueResult results that are not real values;
	 * outside CxCondition nothing can create one, so callers test with instanceof or by identity.
	 */
	public static class OutOfBandValue { private OutOfBandValue() {} }
	/**
	 * Returned when a condition places no limit on the property.
	 */
	public final static OutOfBandValue UNRESTRICTED = new OutOfBandValue();
	/**
	 * Returned when a condition limits a property, or selects instances, in a way that no single
	 * value expresses.
	 */
	public final static OutOfBandValue TOO_COMPLEX = new OutOfBandValue();
	
	public final static CxCondition ALWAYS = new Constant(true);
	public final static CxCondition NEVER = new Constant(false);
	
	public static CxCondition equals(CxProperty p, Object x) {
		return new PropertyEquals(p, x);
	}
	
	/**
	 * Folds the constant operands first, then tries the unique-result and domain checks below, and
	 * only then builds an And node.
	 */
	public static CxCondition and(CxCondition left, CxCondition right) {
		if(left==ALWAYS) return right;
		if(right==ALWAYS) return left;
		if(left==NEVER || right==NEVER) return NEVER;
		
		// If one side selects exactly one instance, the conjunction is that side when the other
		// side accepts it, else NEVER; for example, and(Equals(i), c) returns the Equals node when
		// c.test(i) is true.
		if(left.hasUniqueResult())
			return right.test((CxInstance) left.getUniqueResult()) ? left : NEVER;
		if(right.hasUniqueResult())
			return left.test((CxInstance) right.getUniqueResult()) ? right : NEVER;
		// Two non-TOP domains whose meet is BOTTOM share no instances, so the conjunction cannot
		// hold.
		if(	left.getDomain() != CxClass.TOP && 
			right.getDomain() != CxClass.TOP &&
			left.getDomain().meet(right.getDomain()) == CxClass.BOTTOM) return NEVER;
		
		return new And(left, right);
	}
	public CxCondition and(CxCondition right) {
		return and(this, right);
	}
	/**
	 * Unlike and, only constant operands are folded here; no domain or unique-result reasoning is
	 * done.
	 */
	public static CxCondition or(CxCondition left, CxCondition right) {
		if(left==NEVER) return right;
		if(right==NEVER) return left;
		if(left==ALWAYS || right==ALWAYS) return ALWAYS;
		
		return new Or(left, right);
	}
	public CxCondition or(CxCondition right) {
		return or(this, right);
	}
	public static CxCondition not(CxCondition inner) {
		if(inner==NEVER) return ALWAYS;
		if(inner==ALWAYS) return NEVER;
		return new Not(inner);
	}
	/**
	 * Stands for a sub-condition that cannot be decided while crossing a reference. Not passes the
	 * flipped flag, so with exists=true a Not asks its inner for indeterminate(false)=NEVER, and
	 * not() turns that back into ALWAYS.
	 */
	public static CxCondition indeterminate(boolean necessary) {
		return necessary ? ALWAYS : NEVER;
	}
	public static CxCondition domain(CxClass domain) {
		return new DomainRestriction(domain);
	}
	public static CxCondition domain(CxClass domain, CxCondition c) {
		return domain(domain, c, false);
	}
	public static CxCondition directDomain(CxClass domain, CxCondition c) {
		return domain(domain, c, true);
	}
	/**
	 * With directOnly the result is a SpecificClass, whose test also requires the exact class;
	 * otherwise it is a DomainRestriction, whose test delegates to c and whose domain feeds
	 * potentiallySatisfiedBy.
	 */
	public static CxCondition domain(CxClass domain, CxCondition c, boolean directOnly) {
		// Nothing to restrict when c already has the requested domain
		// (or, unless directOnly, when the requested domain is TOP).
		if(directOnly) {
			if(c.getDomain()==domain && c instanceof SpecificClass)
				return c;
		}
		else {
			if(c.getDomain() == domain || (domain == CxClass.TOP)) return c;
		}
		
		// A TOP domain on c imposes nothing, so the requested domain is used as is; otherwise the
		// two are intersected, and a null meet means no class satisfies both.
		CxClass meet = (c.getDomain() == CxClass.TOP) ? domain : domain.meet(c.getDomain());
		if(meet==null) {
			if (logger.isEnabledFor(TalraNixPriority.TRACE2))
				logger.trace2("Restricting " + c + " to " + domain + " yields Never");
			return NEVER;
		}
		return directOnly ? new SpecificClass(meet, c) : new DomainRestriction(meet, c);
	}
	public static CxCondition constant(boolean v) {
		return v ? ALWAYS : NEVER;
	}
	/**
	 * The consequent is tested only once the context holds. An ALWAYS context yields the
	 * consequent, and an ALWAYS consequent yields the context.
	 */
	public static CxCondition precondition(CxCondition context, CxCondition consequent) {
		if(context == ALWAYS) return consequent;
		if(context == NEVER) return NEVER;
		if(consequent == ALWAYS) return context;
		if(consequent == NEVER) return NEVER;
		
		return new PreCondition(context, consequent);
	}
	
	/**
	 * Normalises p through getOriginalProperty before dispatching, so the nodes compare against
	 * that one property object by identity.
	 */
	public Object getRestriction(CxProperty p) {
		return getRestriction1(p.getOriginalProperty());
	}
	public abstract boolean test(CxInstance x);
	protected abstract Object getRestriction1(CxProperty p);
	public abstract CxClass getDomain();
	protected abstract CxCondition forReference1(CxProperty p, boolean isExists);
	public boolean potentiallySatisfiedBy(CxClass cc) { return potentiallySatisfiedBy(cc, false); }
	public abstract boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses);
	protected abstract void printTo(StringBuffer sb);
	public String toString() {
		StringBuffer sb = new StringBuffer();
		printTo(sb);
		return sb.toString();
	}
	
	/**
	 * Turns a condition on the referring instance into one on the instance that p points at,
	 * starting with exists=true, and restricts the result to p's reference class.
	 */
	public CxCondition forReference(CxProperty p) {
		CxType ptype = p.getType();
		assert ptype.isReferenceType() || ptype.isEmbeddedType();
		return domain(ptype.getReferenceClass(), forReference1(p, true));
	}
	/**
	 * Defaults to TOO_COMPLEX. Equals, and a DomainRestriction wrapping one, return the real
	 * instance; Equals(null) returns null, which still counts as a unique result.
	 */
	public Object getUniqueResult() { return TOO_COMPLEX; }
	public boolean hasUniqueResult() { return !(getUniqueResult() instanceof OutOfBandValue); }
	public boolean hasRestriction(CxProperty p) {
		return !(getRestriction(p) instanceof OutOfBandValue);
	}
	
	/**
	 * Conjoins one equality for each property of inst's class, starting from ALWAYS, so the first
	 * and() returns the first equality itself; a class with no properties yields ALWAYS.
	 */
	public static CxCondition makeCondition(CxInstance inst) {
		CxCondition cond = ALWAYS;
		CxClass cc = inst.getCimClass();
		for (int p = 0; p < cc.getPropertyCount(); p++) {
			CxProperty prop = cc.getProperty(p);
			cond = and(cond, equals(prop, prop.get(inst)));
		}
		return cond;
	}
	
	/**
	 * Same conjunction built from explicit property/value pairs; an empty array yields ALWAYS.
	 */
	public static CxCondition makeCondition(CxProperty.Assignment[] propValues) {
		CxCondition cond = ALWAYS;
		for (int i = 0; i < propValues.length; i++) {
			cond = and(cond, equals(propValues[i].getProperty(), propValues[i].getValue()));
		}
		return cond;
	}

	
	/**
	 * A null domain, as Equals reports, gives false; otherwise the domain class decides.
	 */
	public boolean isObjectPath() {
		return getDomain()!=null && getDomain().isObjectPath(this);
	}
	
	/**
	 * Backs ALWAYS and NEVER: test ignores the instance, nothing is restricted, and the constant
	 * is kept unchanged across references.
	 */
	public static class Constant extends CxCondition {
		private boolean result;
		public Constant(boolean result) { this.result = result; }
		
		public boolean test(CxInstance x) { return result; }
		protected Object getRestriction1(CxProperty p) { return UNRESTRICTED; }
		public CxCondition forReference1(CxProperty p, boolean exists) { return this; }
		public CxClass getDomain() { return CxClass.TOP; }
		protected void printTo(StringBuffer sb) { sb.append(result ? "Always" : "Never"); }
		public String toString() { return result ? "Always" : "Never"; }
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) { return result; }
	}
	
	/**
	 * Applies inner to the instance reached through a reference or embedded property: test reads
	 * the property from x and tests inner on the target.
	 */
	public static class Property extends CxCondition {
		private CxProperty property;
		private CxCondition inner;
		public Property(CxProperty property, CxCondition cond) {
			assert property.getType().isReferenceType() || property.getType().isEmbeddedType();
			this.property = property;
			inner = cond;
		}
		
		public boolean test(CxInstance x) { return inner.test((CxInstance) property.get(x)); }
		protected Object getRestriction1(CxProperty p) {
			// Inner restrictions describe the target instance, not this one, so this property
			// reports TOO_COMPLEX and all others UNRESTRICTED.
			return p.getOriginalProperty() == property.getOriginalProperty() ? TOO_COMPLEX : UNRESTRICTED;
		}
		public CxClass getDomain() {
			return property.getDomain();
		}
		protected CxCondition forReference1(CxProperty p, boolean exists) {
			// Crossing the same property unwraps inner; crossing any other property gives the
			// indeterminate constant for the current polarity.
			return p.getOriginalProperty() == property.getOriginalProperty() ? inner : indeterminate(exists);
		}
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) {
			if(!cc.derivesFrom(getDomain())) return false;
			// cc's version of the property, looked up by index, may have a narrower reference
			// type; if that class has no meet with inner's domain, no cc instance can satisfy
			// inner.
			CxProperty overriding = cc.getProperty(property.getIndex());
			assert overriding.derivesFrom(property);
			CxClass narrow = overriding.getType().getReferenceClass();
			CxClass Ccc = narrow.meet(inner.getDomain());
			if(Ccc==null) {
				if (logger.isEnabledFor(TalraNixPriority.TRACE2))
					logger.trace2(cc + " instances can't satisfy " + this +
						" because " + property + " produces " + narrow + " instances.");	
				return false;
			}
			
			// Subclasses are allowed here, since the referenced instance may belong to any
			// subclass of the meet.
			return 
				inner.potentiallySatisfiedBy(Ccc, true);
		}
		protected void printTo(StringBuffer sb) {
			sb.append(property.getName());
			sb.append(" satisfies {");
			inner.printTo(sb);
			sb.append('}');
		}		
		public CxProperty getProperty() { return property; }
		public CxCondition getInnerCondition() { return inner; }
	}
	/**
	 * Records the class that instances must belong to and delegates test, restrictions, references
	 * and the unique result to inner; test itself does not check the class.
	 */
	public static class DomainRestriction extends CxCondition {
		protected CxCondition inner;
		protected CxClass domain;
		public DomainRestriction(CxClass domain) { this(domain, ALWAYS); }
		public DomainRestriction(CxClass domain, CxCondition inner) {
			this.domain = domain;
			this.inner = inner;
			
			// inner's domain, when not null, must be this domain or one it derives from, so the
			// wrapper only narrows.
			assert (inner.getDomain()==null || domain.derivesFrom(inner.getDomain()));
		}
		
		public boolean test(CxInstance x) {
			return inner.test(x);
		}
		protected Object getRestriction1(CxProperty p) {
			return inner.getRestriction1(p);
		}
		public CxCondition forReference1(CxProperty p, boolean exists) {
			return inner.forReference1(p, exists);
		}
		public CxClass getDomain() {
			return domain;
		}
		public Object getUniqueResult() {
			return inner.getUniqueResult();
		}
		protected void printTo(StringBuffer sb) {
			sb.append("isa(");
			sb.append(domain.getName());
			sb.append(")");
			if(inner != ALWAYS) {
				sb.append(" such that {");
				inner.printTo(sb);
				sb.append('}');
			}
		}
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) {
			// includeSubclasses is not passed on; inner is asked through the one-argument form.
			return cc.derivesFrom(domain) && inner.potentiallySatisfiedBy(cc);
		}
		public CxCondition getInnerCondition() {
			return inner;
		}
	}
	/**
	 * Like DomainRestriction, but test also requires x's class to be exactly domain, compared by
	 * identity.
	 */
	public static class SpecificClass extends DomainRestriction {
		public SpecificClass(CxClass cc) { this(cc, ALWAYS); }
		public SpecificClass(CxClass cc, CxCondition inner) { super(cc, inner); }
		
		public boolean test(CxInstance x) {
			return (x.getCimClass() == domain) && inner.test(x);
		}
		
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) {
			// Example with domain B extending A and cc A: true when subclasses are included,
			// because B derives from A, and false without them, because cc must then be B itself.
			boolean ok = (includeSubclasses ? (domain.derivesFrom(cc)) : (cc==domain));
			if(!ok && logger.isEnabledFor(TalraNixPriority.TRACE2))
				logger.trace2(cc + " instances can't satisfy " + this);
			
			// inner is then checked against domain, the only class whose instances can pass test.
			return ok && inner.potentiallySatisfiedBy(domain, includeSubclasses);
		}	
		protected void printTo(StringBuffer sb) {
			sb.append("directly-isa(");
			sb.append(domain.getName());
			sb.append(")");
			if(inner != ALWAYS) {
				sb.append(" such that {");
				inner.printTo(sb);
				sb.append('}');
			}
		}			
	}
	/**
	 * Pins one property to a value; broadest caches the original property so that getRestriction1,
	 * which receives original properties, can match by identity.
	 */
	public static class PropertyEquals extends CxCondition {
		private CxProperty property;
		private CxProperty broadest;
		private boolean caseInsensitive;
		private Object value;
		
		public PropertyEquals(CxProperty p, Object v) {
			property = p;
			broadest = p.getOriginalProperty();
			// The value is converted once to the property's type, and that form is used in
			// comparisons and returned as the restriction.
			value = p.getType().convertValue(v);
			// Case sensitivity comes from the CaseInsensitive qualifier of the property's domain
			// class and is fixed at construction.
			caseInsensitive = p.getDomain().getQualifierDefinition("CaseInsensitive").getBoolean(p);
		}
			
		public boolean test(CxInstance x) {
			if (x==null)
				return false;
			
			Object xx = property.get(x);
			return caseInsensitive
				? CxComparison.equalIgnoreCase(property.getType(), xx, value)
				: CxComparison.equal(property.getType(), xx, value);
		}
		protected Object getRestriction1(CxProperty p) {
			return broadest == p ? value : UNRESTRICTED;
		}
		public CxClass getDomain() {
			return property.getDomain();
		}
		public CxCondition forReference1(CxProperty p, boolean exists) {
			// Matches the exact property rather than broadest and casts the value to CxInstance,
			// so the property is expected to hold an instance reference.
			return (p == property ? new Equals((CxInstance) value) : indeterminate(exists));
		}
		protected void printTo(StringBuffer sb) {
			// Prefixes the domain name when the property differs from its original, to tell the
			// two apart.
			if(property != broadest) {
				sb.append(property.getDomain().getName());
				sb.append(':');
			}
			sb.append(property.getName());
			sb.append('=');
			Printer.print(value, sb);
		}
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) {
			if(!cc.derivesFrom(getDomain())) return false;
			CxProperty overriding = cc.getProperty(property.getIndex());
			assert overriding.derivesFrom(property);
			
			// The value is checked against cc's own, possibly narrower, version of the property's
			// type.
			boolean ok = overriding.getType().isInstance(value);
			if(!ok && logger.isEnabledFor(TalraNixPriority.TRACE2))
				logger.trace2(cc + " instances can't satisfy " + this);
			
			return ok;
		}
		public CxProperty getProperty() {
			return property;
		}
	}
	/**
	 * Matches one given instance; getDomain is null because the value alone decides.
	 */
	public static class Equals extends CxCondition {
		private CxInstance value;
		public Equals(CxInstance value) { 
			this.value = value;  
		}
		/**
		 * The identity check lets a null value match a null x before equals is tried.
		 */
		public boolean test(CxInstance x) { return x==value || (x!=null && x.equals(value)); }
		/**
		 * When the value belongs to p's class, the restriction is the value's own property value;
		 * otherwise TOO_COMPLEX.
		 */
		protected Object getRestriction1(CxProperty p) { return (value!=null && value.instanceOf(p.getDomain())) ? p.get(value) : TOO_COMPLEX; }
		public Object getUniqueResult() { return value; }
		public CxClass getDomain() {
			return null;
		}
		public CxCondition forReference1(CxProperty p, boolean exists) {
			// Follows p from the value to the referenced instance, so a chain of references stays
			// a single Equals; a null value reaches nothing, giving NEVER.
			return value==null ? NEVER : new Equals((CxInstance) p.get(value));
		}
		protected void printTo(StringBuffer sb) {
			sb.append("equal to ");
			Printer.print(value, sb);
		}
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) {
			// Satisfiable only when the value's class is cc or derives from it; includeSubclasses
			// plays no part.
			boolean ok = (value != null && value.getCimClass().derivesFrom(cc));
			if(!ok && logger.isEnabledFor(TalraNixPriority.TRACE2))
				logger.trace2(cc + " instances can't satisfy " + this);
			return ok;
		}
	}
	public static class And extends CxCondition {
		protected CxCondition left;
		protected CxCondition right;
		public And(CxCondition left, CxCondition right) {
			this.left = left;
			this.right = right;
		}
		public boolean test(CxInstance x) { return left.test(x) && right.test(x); }
		/**
		 * An UNRESTRICTED side yields the other side; a real value is preferred over TOO_COMPLEX,
		 * and when both sides carry real values, left's wins. Example: a=1 on the left and
		 * TOO_COMPLEX on the right gives 1.
		 */
		protected Object getRestriction1(CxProperty p) {
			Object ll = left.getRestriction1(p);
			Object rr = right.getRestriction1(p);
			return (ll==UNRESTRICTED ? rr :
				(rr==UNRESTRICTED ? ll :
				(ll==TOO_COMPLEX ? rr : 
				(rr==TOO_COMPLEX ? ll : ll))));
		}
		
		protected CxCondition forReference1(CxProperty p, boolean exists) {
			// Each side is carried across separately and recombined with and(), so constants from
			// indeterminate fold away.
			return and(left.forReference1(p, exists), right.forReference1(p, exists));
		}
		public CxClass getDomain() {
			return left.getDomain().meet(right.getDomain());
		}
		protected void printTo(StringBuffer sb) {
			left.printTo(sb);
			sb.append("&&");
			right.printTo(sb);
		}
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) {
			return left.potentiallySatisfiedBy(cc, includeSubclasses) &&
				right.potentiallySatisfiedBy(cc, includeSubclasses);
		}
		public CxCondition getLeft() {
			return left;
		}
		public CxCondition getRight() {
			return right;
		}
	}
	/**
	 * Inherits restrictions, references and domain from And; only test and printing differ, with
	 * the context always evaluated first.
	 */
	public static class PreCondition extends And {
		public PreCondition(CxCondition context, CxCondition consequent) {
			super(context, consequent);
		}
		public boolean test(CxInstance x) { 
			return left.test(x) ? right.test(x) : false;
		}
		protected void printTo(StringBuffer sb) {
			sb.append("precondition{");
			left.printTo(sb);
			sb.append("} such that {");
			right.printTo(sb);
			sb.append("}");	
		}
		
	}
	public static class Or extends CxCondition {
		private CxCondition left;
		private CxCondition right;
		public Or(CxCondition left, CxCondition right) {
			this.left = left;
			this.right = right;
		}
		/**
		 * Right is evaluated only when left is false.
		 */
		public boolean test(CxInstance x) { return left.test(x) || right.test(x); }
		protected Object getRestriction1(CxProperty p) {
			Object ll = left.getRestriction1(p);
			Object rr = right.getRestriction1(p);
			// A side that leaves p unrestricted leaves the disjunction unrestricted. Equal values
			// survive, and differing ones do not: a=1 || a=1 gives 1, a=1 || a=2 TOO_COMPLEX.
			return (ll==UNRESTRICTED || rr==UNRESTRICTED ? UNRESTRICTED :
				((ll == rr || (ll!=null && ll.equals(rr))) ? ll :
				TOO_COMPLEX));
		}
		/**
		 * Each side is carried across separately and recombined with or(), so an ALWAYS side makes
		 * the whole result ALWAYS.
		 */
		public CxCondition forReference1(CxProperty p, boolean exists) {
			return or(left.forReference1(p, exists), right.forReference1(p, exists));
		}
		public CxClass getDomain() {
			// A disjunction covers instances of either side, so the broader class is used, or TOP
			// when the two classes are unrelated.
			CxClass l = left.getDomain();
			CxClass r = right.getDomain();
			if(l != null && r != null) {
				if(l.derivesFrom(r)) return r;
				if(r.derivesFrom(l)) return l;
				return CxClass.TOP;
			}
			return l.meet(r);
		}
		protected void printTo(StringBuffer sb) {
			sb.append('(');
			left.printTo(sb);
			sb.append("||");
			right.printTo(sb);
			sb.append(')');
		}
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) {
			return left.potentiallySatisfiedBy(cc, includeSubclasses) ||
				right.potentiallySatisfiedBy(cc, includeSubclasses);
		}
		public CxCondition getLeft() {
			return left;
		}
		public CxCondition getRight() {
			return right;
		}
	}
	public static class Not extends CxCondition {
		private CxCondition inner;
		public Not(CxCondition inner) { this.inner = inner; }
		public boolean test(CxInstance x) { return !inner.test(x); }
		
		/**
		 * Negation cannot pin a property to one value, so any restriction becomes TOO_COMPLEX and
		 * only UNRESTRICTED passes through.
		 */
		protected Object getRestriction1(CxProperty p) {
			Object r = inner.getRestriction1(p);
			return r==UNRESTRICTED ? UNRESTRICTED : TOO_COMPLEX;
		}
		public CxCondition forReference1(CxProperty p, boolean exists) {
			// The polarity flips for inner, so once not() is applied, the undecided parts come out
			// as the constant the outer flag asks for.
			return not(inner.forReference1(p, !exists));
		}
		public CxClass getDomain() {
			return inner.getDomain();
		}
		protected void printTo(StringBuffer sb) {
			sb.append("not(");
			inner.printTo(sb);
			sb.append(')');
		}
		/**
		 * Returns true for every class, so a negation never rules a class out.
		 */
		public boolean potentiallySatisfiedBy(CxClass cc, boolean includeSubclasses) {
			return true;
		}
		public CxCondition getInnerCondition() {
			return inner;
		}
	}
}
