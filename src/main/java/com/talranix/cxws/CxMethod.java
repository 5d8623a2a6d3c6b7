/*
 * Describes an extrinsic CIM method and runs it through the provider of a class. invoke and
 * invokeStatic both go to call, which turns the caller's input values into the provider's native
 * argument array. call tries a DispatchingMethodProvider first and otherwise a public provider
 * method found by reflection, then unpacks the return value and the out-holders into the result
 * array. Parameters are bound to their method in the constructor, and their In/Out lookups depend
 * on that binding.
 */
package com.talranix.cxws;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.wbem.cim.CIMValue;

/**
 * An extrinsic method. invoke takes the input values in getInputParameters() order and returns
 * {return value, out values in getOutputParameters() order}. The provider of the target's class
 * gets the native form: args[0] the target instance (or the class, for invokeStatic), then one
 * value per getParameters(), out and in/out ones as CxOutParameter.
 */
public class CxMethod extends StdQualifiable {
	private CxClass domain;
	private String name;
	private CxType returnType;
	private CxParameter[] parameters;

	CxMethod(CxClass domain, String name, CxType returnType, CxQualifier[] q, CxParameter[] params,
			CxMethod overridden) throws CxQualifierDefinition.InapplicableException {
		super(q, overridden);
		this.domain = domain;
		this.name = name;
		this.returnType = returnType;
		this.parameters = params;
		verifyQualifiers(q);
		// Each parameter is bound to this method before its qualifiers are checked, so its In and
		// Out lookups go through the domain class rather than implicit definitions.
		for (int i = 0; i < params.length; i++) {
			params[i].setMethod(this);
			params[i].verifyQualifiers(params[i].getQualifiers());
		}
	}

	public String getName() { return name; }
	public CxClass getDomain() { return domain; }
	public CxType getReturnType() { return returnType; }
	public String getScopeName() { return "method"; }
	public String toString() { return domain.getName() + "." + name; }

	/**
	 * A copy, so callers can't reorder or replace the parameters that call relies on for packing
	 * and unpacking.
	 */
	public CxParameter[] getParameters() { return (CxParameter[]) parameters.clone(); }
	public int getParameterCount() { return parameters.length; }

	/** In and in/out parameters, in declaration order. */
	public CxParameter[] getInputParameters() {
		List l = new ArrayList();
		for (int i = 0; i < parameters.length; i++)
			if (parameters[i].isInParameter()) l.add(parameters[i]);
		return (CxParameter[]) l.toArray(new CxParameter[l.size()]);
	}

	public int getInputParameterCount() { return getInputParameters().length; }

	/** Out and in/out parameters, in declaration order. */
	public CxParameter[] getOutputParameters() {
		List l = new ArrayList();
		for (int i = 0; i < parameters.length; i++)
			if (parameters[i].isOutParameter()) l.add(parameters[i]);
		return (CxParameter[]) l.toArray(new CxParameter[l.size()]);
	}

	public int getOutputParameterCount() { return getOutputParameters().length; }

	public Object[] invoke(CxInstance self, Object[] inArgs) throws Exception {
		// The provider comes from the instance's own class, which may be a subclass of the domain.
		return call(self.getCimClass(), self, inArgs);
	}

	public Object[] invokeStatic(Object[] inArgs) throws Exception {
		return call(domain, domain, inArgs);
	}

	private Object[] call(CxClass cc, Object target, Object[] inArgs) throws Exception {
		Provider p = cc.getProvider();
		if (p == null)
			throw new UnsupportedOperationException("No provider for " + cc.shortForm() + " to run " + name);
		// Slot 0 holds the target and slot i+1 holds parameter i. For parameters (in a, out b,
		// in/out c) and inArgs {x, y} this gives [target, x', out(null), out(y')], where ' means
		// converted to the parameter's type. Missing inputs become null and extra ones are
		// ignored.
		Object[] args = new Object[parameters.length + 1];
		args[0] = target;
		int in = 0;
		for (int i = 0; i < parameters.length; i++) {
			CxParameter param = parameters[i];
			Object v = null;
			if (param.isInParameter()) {
				v = inArgs != null && in < inArgs.length ? param.getType().convertValue(inArgs[in]) : null;
				in++;
			}
			args[i + 1] = param.isOutParameter() ? new CxOutParameter(v) : v;
		}

		Object result = null;
		boolean done = false;
		// A NoSuchMethodException from the dispatcher means it does not handle this method, so
		// control falls through to reflection; any other exception propagates.
		if (p instanceof DispatchingMethodProvider) {
			try {
				result = ((DispatchingMethodProvider) p).invoke(this, args);
				done = true;
			} catch (NoSuchMethodException e) {
				// not provided that way; try the provider's own method
			}
		}
		if (!done) {
			Method m = findMethod(p.getClass(), args.length);
			if (m == null)
				throw new UnsupportedOperationException("Method " + name + " of " + cc.shortForm() + " is not provided");
			// A target that the provider method's first parameter can't accept is passed as null,
			// e.g. the CxClass that invokeStatic hands to a method taking an instance.
			if (args[0] != null && !m.getParameterTypes()[0].isInstance(args[0])) args[0] = null;
			try {
				result = m.invoke(p, args);
			} catch (InvocationTargetException e) {
				// The provider's own exception reaches the caller unwrapped.
				Throwable t = e.getCause();
				if (t instanceof Exception) throw (Exception) t;
				throw (Error) t;
			}
		}
		if (result instanceof CIMValue) result = ((CIMValue) result).getValue();

		// The result is the return value followed by each out or in/out value in declaration
		// order. The out values are read back from the holders built above and converted to their
		// parameter's type, so the example above gives [ret, b, c].
		CxParameter[] outs = getOutputParameters();
		Object[] x = new Object[outs.length + 1];
		x[0] = returnType == null ? result : returnType.convertValue(result);
		int j = 1;
		for (int i = 0; i < parameters.length; i++)
			if (parameters[i].isOutParameter())
				x[j++] = parameters[i].getType().convertValue(((CxOutParameter) args[i + 1]).getValue());
		return x;
	}

	/** The public method named like this one (ignoring case) taking (target, parameters...). */
	private Method findMethod(Class c, int arity) {
		// The name match ignores case, and the arity counts the target; among several matches, the
		// first one getMethods lists wins.
		Method[] ms = c.getMethods();
		for (int i = 0; i < ms.length; i++)
			if (ms[i].getName().equalsIgnoreCase(name) && ms[i].getParameterTypes().length == arity)
				return ms[i];
		return null;
	}
}
