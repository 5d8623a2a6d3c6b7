/*
 * Associates a class instance (dependent) with an instance describing its provider (antecedent),
 * and installs providers when such associations are created. The relation passed to the superclass
 * computes the antecedent from a class's current provider. createInstance runs bindProvider, which
 * asks the antecedent class's ProviderProvider to build a provider for the dependent class and
 * then installs it.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.Provider;
import com.talranix.cxws.exceptions.InstanceNotCreatableException;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.cxws.exceptions.ProviderInitializationException;
import com.talranix.cxws.providers.AssociationProvider;
import com.talranix.cxws.providers.SingleValuedRelation;

public class ClassToProviderProvider
    extends AssociationProvider
    implements ClassToProviderProviderInterface, LifecycleProvider {

    public ClassToProviderProvider() {
        super(dependent,
              new SingleValuedRelation() {
                      // Maps a class instance to a Cxws_Provider instance with only JavaName
                      // filled in. A class without a provider, or one whose namespace or class
                      // lookup fails, gives null, so no association is reported for it.
                      public CxInstance value(CxInstance cls) {
                          try {
                              CxClass cc = ClassProvider.fromInstance(cls);
                              // The provider class is looked up in the same namespace as
                              // ClassProvider's own class, and its property handles come from the
                              // shared ProviderProperties cache.
                              CxClass providerClass = ClassProvider._class.getNamespace().getClass(CXWS_PROVIDER);
                              ProviderProperties pp = ProviderProperties.getProperties(providerClass);
                              Provider p = cc.getProvider();
                              if (p == null)
                                  return null;
                              Object[] values = providerClass.getDefaultValues();
                              pp.javaName.set(values, p.getClass().getName());
                              return new CxInstance(pp.cc, values);
                          } catch (NotFoundException e) {
                              return null;
                          }
                      }
              },
              antecedent);
    }

    /**
     * The antecedent's own class must have a ProviderProvider as its provider, or the cast fails.
     * That provider builds a new provider for the dependent's class from the antecedent's JavaName
     * and InitializationArgument, and the new provider replaces the class's current one.
     */
    private void bindProvider(CxInstance assoc)
        throws NotFoundException, ProviderInitializationException {

        CxInstance ante = (CxInstance)antecedent.get(assoc);
        CxInstance dep = (CxInstance)dependent.get(assoc);

        CxClass cc = ClassProvider.fromInstance(dep);

        Provider p;
        p = ((ProviderProvider)ante.getCimClass().getProvider()).getProviderFrom(ante, cc);

        cc.setProvider(p);
    }

    protected CxInstance makeInstance(CxInstance cls, CxInstance prov) {
        Object[] values = _class.getDefaultValues();
        this.dependent.set(values, cls);
        this.antecedent.set(values, prov);
        try {
            CxClass cc = ClassProvider.fromInstance(cls);
            cc.getProvider();
        } catch (NotFoundException nfe) {
        }

        return new CxInstance(_class, values);
    }

    /**
     * Any failure from binding, including a failed cast, is wrapped in
     * InstanceNotCreatableException. The association instance is therefore returned only after the
     * class's provider has actually been replaced.
     */
    public CxInstance createInstance(CxProperty.Assignment[] propValues)                    {
        CxInstance inst = new CxInstance(_class, propValues);
        try {
            bindProvider(inst);
            return inst;
        } catch (Exception e) {
            throw new InstanceNotCreatableException(_class, propValues,e);
        }
    }


    public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues) {
        // Nothing to do.
    }

    public void deleteInstance(CxCondition cond) {                         
    }


}
