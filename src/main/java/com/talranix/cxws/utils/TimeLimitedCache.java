/*
 * Holds a single value built by the subclass's fillCache() and rebuilds it when the time-to-live
 * has passed, the soft reference has been cleared, or the cache was emptied. A null result is
 * stored as a shared marker so it counts as filled rather than triggering a refill on every call.
 * Each instance registers itself through a weak reference in a static list, which lets
 * flushAllCaches() empty every live cache at once. A failed fill is logged, clears the content and
 * returns null.
 */
package com.talranix.cxws.utils;

import com.talranix.log.TalraNixLogger;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class TimeLimitedCache {
    /**
     * In seconds; Integer.getInteger returns 600 when the cache.ttl.default property is unset or
     * not an integer.
     */
    public static final int STANDARD_TTL = Integer.getInteger("cache.ttl.default", 600).intValue();

    public synchronized void empty() {
	content = null;
    }

    private static class NullMarker { }

    private long ttl;

    private long fillDate = System.currentTimeMillis();

    public TimeLimitedCache(long ttl) {
	// The argument is seconds, so 600 becomes 600000 ms.
	this.ttl = ttl * 1000;  // convert to ms
	logger.trace2(this.getClass().getName() + " time-to-live " +
		      ttl + " ms.");
        addCache(this);
    }

    private static ArrayList caches = new ArrayList();
    
    /**
     * Puts the cache in the first slot whose referent has been collected, so the list does not
     * grow with dead caches.
     */
    private static synchronized void addCache(TimeLimitedCache c) {
        for (int i = 0; i < caches.size(); i++) {
            if (caches.get(i) == null ||
                ((Reference) caches.get(i)).get() == null) {
                caches.set(i, new WeakReference(c));
                return;
            }
        }
        caches.add(new WeakReference(c));
    }
    
    /**
     * Only empties content; the next get() on each cache then refills.
     */
    public static synchronized void flushAllCaches() {
        for (int i = 0; i < caches.size(); i++) {
            Reference r = (Reference) caches.get(i);
            if (r == null)
                continue;
            TimeLimitedCache c = (TimeLimitedCache) r.get();
            if (c != null) {
                c.empty();
            }
        }
    }
    
    private SoftReference content;

    private static NullMarker nullMarker = new NullMarker();        // used to prevent continuous refilling of null

    protected Object fill() {
	String name = this.getClass().getName();
	name = name.substring(name.lastIndexOf('.') + 1);
        logger.trace1("Filling " + name);
	try {
	    Object inside = fillCache();
	    fillDate = System.currentTimeMillis();
	    // Storing the marker for a null result keeps get() from refilling on each call until the
	    // TTL ends.
	    content = new SoftReference(inside == null ? (Object) nullMarker : inside);
            
            logger.trace1("" + name + " filled" + (inside instanceof Object[] ? " (" + ((Object[]) inside).length + " elements)" : ""));
	    return inside;
	}
        catch (Throwable e) {
	    logger.warnMessage("Unexpected exception while filling cache:", e);
	    // Clearing content makes the next get() try to fill again.
	    content = null;
	    return null;
	}
	
    }

    protected abstract Object fillCache() throws Exception;

    public synchronized Object get() {
	// Checked before content, so an old value is never returned. Filled at time t with ttl 600000,
	// a call at t+600001 refills.
	if (fillDate + ttl < System.currentTimeMillis())
	    return fill();

	if (content == null) return fill();

	Object value = content.get();
	if (value == null) return fill();

	return value == nullMarker ? null : value;
    }
    

    
    private static TalraNixLogger logger = TalraNixLogger.getLogger(TimeLimitedCache.class.getName());

}
