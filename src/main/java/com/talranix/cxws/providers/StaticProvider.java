/*
 * Holds the instances of one class in a list that every method shares, guarded by locking on the
 * list itself. createInstance adds, setProperties updates the stored copy, deleteInstance removes
 * by condition, and enumeration walks a snapshot. Duplicates are found through CxInstance.equals,
 * by way of contains and indexOf.
 */
package com.talranix.cxws.providers;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.WrongTypeException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the instances created through it in memory, for as long as the provider lives. Two
 * instances with the same key values cannot both be stored.
 */
public class StaticProvider implements LifecycleProvider {
    private CxClass cc;
    private ArrayList instances = new ArrayList();

    public StaticProvider(CxClass cc) {
        this.cc = cc;
    }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) {
        // Copying under the lock lets the receiver run unlocked, so other threads are not blocked
        // during the walk and changes they make do not disturb it.
        Object[] snapshot;
        synchronized (instances) {
            snapshot = instances.toArray();
        }
        // stillInterested is checked before each instance, so a receiver can end the walk early.
        for (int i = 0; i < snapshot.length && r.stillInterested(); i++) {
            r.test((CxInstance) snapshot[i]);
        }
    }

    public CxInstance createInstance(CxProperty.Assignment[] propValues) throws AlreadyExistsException {
        CxInstance inst = new CxInstance(cc, propValues);
        // The check and the add share one lock, so two concurrent creations of equal instances
        // cannot both succeed.
        synchronized (instances) {
            if (instances.contains(inst)) {
                throw new AlreadyExistsException(inst.getObjectPathString() + " already exists.");
            }
            instances.add(inst);
        }
        return inst;
    }

    public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues)
        throws WrongTypeException, InstanceNotFoundException {
        CxInstance stored;
        synchronized (instances) {
            int i = instances.indexOf(inst);
            if (i < 0) {
                throw new InstanceNotFoundException(cc, inst.getObjectPath());
            }
            stored = (CxInstance) instances.get(i);
        }
        // Changes the stored instance, not the caller's inst, which may be a different but equal
        // object.
        stored.setPropertiesOnly(propValues);
    }

    public void deleteInstance(CxCondition cond) throws InstanceNotFoundException {
        boolean found = false;
        synchronized (instances) {
            // Iterator.remove deletes during the walk without a ConcurrentModificationException;
            // every match is removed, not only the first.
            for (Iterator it = instances.iterator(); it.hasNext(); ) {
                if (cond.test((CxInstance) it.next())) {
                    it.remove();
                    found = true;
                }
            }
        }
        // Only a condition that matched nothing raises the exception.
        if (!found) {
            throw new InstanceNotFoundException(cc, cond);
        }
    }
}
