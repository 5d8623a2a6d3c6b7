/*
 * Associates a subordinate provider with the superordinate provider currently serving a class. On
 * creation it attaches the subordinate to that superordinate when the superordinate aggregates
 * others. The relation runs from Subordinate to Superordinate. createInstance checks that the
 * superordinate instance still describes the class's current provider, builds the subordinate
 * provider and adds it to the aggregator.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.AggregatingProvider;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.Provider;
import com.talranix.cxws.exceptions.InstanceNotCreatableException;
import com.talranix.cxws.providers.AssociationProvider;
import com.talranix.cxws.providers.SingleValuedRelation;

public class ProviderToProviderProvider
    extends AssociationProvider
    implements ClassToProviderProviderInterface, LifecycleProvider, ProviderToProvider {

    public ProviderToProviderProvider(CxClass cc) {
        props = ProviderToProviderProperties.getProperties(cc);
        // The target class of each reference property gets its provider-property handles from the
        // shared cache.
        subordinateProps = ProviderProperties.getProperties(props.subordinate.getType().getReferenceClass());
        superordinateProps = ProviderProperties.getProperties(props.superordinate.getType().getReferenceClass());

        setFromProperty(props.subordinate);
        setToProperty(props.superordinate);
        setRelation(
            new SingleValuedRelation() {
                // Resolves the class named by the subordinate instance and describes that class's
                // current provider. Any exception, such as the instance's class not being served
                // by a ProviderProvider, gives null.
                public CxInstance value(CxInstance subordinate) {
                    try {
                        ProviderProvider p = (ProviderProvider)subordinate.getCimClass().getProvider();
                        CxClass cls = p.getCimClassFrom(subordinate);
                        return p.makeInstance(cls.getProvider(), cls);
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
    }

    /**
     * Requires cc's provider to be a ProviderToProviderProvider, or the cast fails.
     */
    public static ProviderToProviderProvider forClass(CxClass cc) {
        return (ProviderToProviderProvider)cc.getProvider();
    }

    protected CxInstance makeInstance(CxInstance subordinate, CxInstance superordinate) {
        Object[] values = props.cc.getDefaultValues();
        this.props.subordinate.set(values, subordinate);
        this.props.superordinate.set(values, superordinate);
        return new CxInstance(props.cc, values);
    }

    public CxInstance createInstance(CxProperty.Assignment[] propValues) {
        CxInstance inst = new CxInstance(props.cc, propValues);
        CxClass targetCC = null;
        Provider currentProvider = null;
        try {
            CxInstance subordinate = (CxInstance)props.subordinate.get(inst);
            CxInstance superordinate = (CxInstance)props.superordinate.get(inst);
            // The superordinate's class must be served by a ProviderProvider. That provider
            // resolves the target class from the superordinate's ClassName and NamespaceName.
            ProviderProvider pp = (ProviderProvider)superordinate.getCimClass().getProvider();
            targetCC = pp.getCimClassFrom(superordinate);
            currentProvider = targetCC.getProvider();
            // A fresh description of the current provider is compared with the given superordinate
            // using equals. A superordinate that no longer matches is refused, for example one
            // whose InstanceID hash belongs to a replaced provider.
            CxInstance currentProviderInst = pp.makeInstance(currentProvider, targetCC);
            if (!currentProviderInst.equals(superordinate))
                throw new InstanceNotCreatableException(
                    props.cc, propValues,
                    "SuperOrdinateProvider is not current provider for class "+targetCC.getName());

            // The subordinate provider is built for the class named in the subordinate instance,
            // using that instance's own JavaName and InitializationArgument.
            Provider subordinateProvider = pp.getProviderFrom(subordinate);

            // Only an AggregatingProvider can take subordinates, and this check runs after the
            // subordinate provider has already been built.
            if (!(currentProvider instanceof AggregatingProvider))
                throw new InstanceNotCreatableException(
                                                        props.cc, propValues, 
                                                        "SuperOrdinateProvider is not an aggregating provider.");
            
            ((AggregatingProvider)currentProvider).addSubordinateProvider(subordinateProvider);
        } catch (Exception nfe) {
            // Every failure, including the refusals above, leaves this method as
            // InstanceNotCreatableException, with exceptions from the try wrapped once more here.
            throw new InstanceNotCreatableException(props.cc, propValues, nfe);
        } finally {
            // Runs on success and failure alike. Once the target class and its provider have been
            // found, it puts back the provider that was current before the subordinate was built.
            if (targetCC != null && currentProvider != null) {
                targetCC.setProvider(currentProvider);
            }
        }

        return inst;
    }

    public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues) {
        // Nothing to do.
    }

    public void deleteInstance(CxCondition cond) {
    }

    private ProviderToProviderProperties props;
    private ProviderProperties subordinateProps;
    private ProviderProperties superordinateProps;
}
