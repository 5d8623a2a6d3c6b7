/*
 * Keeps a process-wide registry of named event filters, each pairing a parsed single-variable
 * query with the instance that defined it and a list of subscribed listeners. establishFilter
 * checks a filter definition and adds it to the registry. allProcess then passes each indication
 * through every registered filter, and each matching filter hands it to its subscribers. For a
 * query domain that overlaps CIM_InstCreation, the first subscription links a creation hook into
 * the class the query requires for SourceInstance, and an empty subscriber list unlinks it. The
 * static list is guarded by the class lock, each subscriber list by its filter's lock, and readers
 * loop over array copies.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.providers.event.ListenerDestinationProvider;
import com.talranix.cxws.query.Query;
import com.talranix.cxws.query.QueryParser;
import com.talranix.log.TalraNixLogger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CxEventFilter {
  static Class cachedClass$com$talranix$cxws$CxEventFilter;
  /**
   * Named after this class's fully qualified name; the class object is loaded once through
   * loadClass and cached in the field above.
   */
  public static TalraNixLogger logger = TalraNixLogger.getLogger((cachedClass$com$talranix$cxws$CxEventFilter == null ? (cachedClass$com$talranix$cxws$CxEventFilter = loadClass("com.talranix.cxws.CxEventFilter")) : cachedClass$com$talranix$cxws$CxEventFilter).getName());
  private String name;
  private Query query;
  private CxInstance inst;
  /**
   * Listeners that receive indications matching this filter; guarded by this filter's lock and
   * read elsewhere only through getSubscribers copies.
   */
  private List subscribedListeners = new ArrayList();
  /**
   * Filters accepted by establishFilter and not yet unregistered, in registration order; guarded
   * by the class lock.
   */
  private static List allFilters = new ArrayList();
  /**
   * Shared by now(): this format renders local time to the second, and the next renders a signed
   * three-digit minute offset such as +060 or -300.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
  private static DecimalFormat decimalFormat = new DecimalFormat("+000;-000");


  /**
   * Reads Name, Query, QueryLanguage and SourceNamespace from the instance. A duplicate name
   * throws. An unknown language, an unparsable or multi-variable query, or a domain without a true
   * Indication qualifier is logged and returns null with nothing registered. The class lock is
   * held from the name check through register, so the check and the add happen as one step.
   */
  public static synchronized CxEventFilter establishFilter(CxInstance inst)
          throws AlreadyExistsException {
    String n = (String) inst.getExpected("Name");
    /* Check uniqueness */
    CxEventFilter existing = getFilter(n);
    if (existing != null) {
      throw new AlreadyExistsException("An event filter named '" + n
        + "' already exists.");
    }

    String q = (String) inst.getExpected("Query");
    String ql = (String) inst.getExpected("QueryLanguage");
    // A missing language is accepted; any other value must be WQL or JPQL, compared without regard
    // to case.
    if (ql != null && !ql.equalsIgnoreCase("WQL")
      && !ql.equalsIgnoreCase("JPQL")) {
      logger.getLogger().info("Unknown query language " + ql);
      return null;
    }

    String ns = (String) inst.getExpected("SourceNamespace");
    // Without SourceNamespace, the query is resolved in the namespace of the defining instance's
    // class.
    if (ns == null) {
      ns = inst.getCimClass().getNamespace().getName();
    }

    logger.trace1("Processing event filter query: " + q);
    Query query = QueryParser.parse(q, ns);
    if (query == null) {
      logger.getLogger().info("Event filter query " + q + " is unacceptable.");
      return null;
    }
    if (!query.isForSingleVariable()) {
      logger.getLogger().info("Event filter query has too many variables");
      return null;
    }

    CxQualifierDefinition indicationQualDef = CxNamespace
            .getExistingNamespaceOrNull(ns)
            .getQualifierDefinition("Indication");
    if (!indicationQualDef.getBoolean(query.getDomain())) {
      logger.getLogger().info(
        "Can't do event filter on " + query.getDomain().getName());
      return null;
    }

    CxEventFilter f = new CxEventFilter(n, query, inst);

    CxClass instCreation = query.getDomain().getNamespace().getClassOrNull(
      "CIM_InstCreation");
    // A domain whose meet with CIM_InstCreation is not BOTTOM needs the query to narrow
    // SourceInstance to a class, because subscribe hooks creation events on that class. If it
    // stays TOP, a domain deriving from CIM_InstCreation is rejected with an exception, while a
    // broader domain is only warned about and still registered.
    if (instCreation != null
      && query.getDomain().meet(instCreation) != CxClass.BOTTOM) {
      CxProperty sourceInstance = instCreation
              .getPropertyOrNull("SourceInstance");
      CxCondition cond = query.getNecessaryCondition().forReference(
        sourceInstance);
      CxClass cc = cond.getDomain();
      if (cc == CxClass.TOP) {
        if (query.getDomain().derivesFrom(instCreation)) {
          throw new UnsupportedOperationException("Query '" + q
            + "' doesn't specify a class for SourceInstance");
        } else {
          logger.getLogger().warn("Query '" + q
            + "' doesn't specify a class for SourceInstance; "
            + "it won't receive CIM_InstCreation events");
        }
      }
    }
    // Registration comes last, so a definition rejected by any check above never enters the
    // registry.
    f.register(f);

    return f;
  }

  public static synchronized void register(CxEventFilter f) {
    allFilters.add(f);
  }

  public static synchronized void unregister(CxEventFilter f) {
    allFilters.remove(f);
  }

  public static synchronized CxEventFilter[] getFilters() {
    // Returns a copy, so callers can loop and call into filters without holding the class lock.
    return (CxEventFilter[]) allFilters
            .toArray(new CxEventFilter[allFilters.size()]);
  }

  public CxInstance getModel() {
    return inst;
  }

  /**
   * Linear search over a copy; returns the first filter whose name equals the argument, or null if
   * none matches.
   */
  public static CxEventFilter getFilter(String name) {
    CxEventFilter[] filters = getFilters();
    for (int i = 0; i < filters.length; ++i) {
      if (filters[i].getName().equals(name)) {
        return filters[i];
      }
    }
    return null;
  }

  /**
   * Each filter decides on its own whether the indication matches, so one indication can reach the
   * subscribers of several filters.
   */
  public static void allProcess(CxInstance indication) {
    logger.trace2("-> Processing " + indication.shortForm()
      + " through all filters");
    CxEventFilter[] filters = getFilters();
    for (int i = 0; i < filters.length; ++i) {
      logger.trace2("--> Processing with filter " + filters[i].getName());
      filters[i].process(indication);
      logger.trace2("<-- Processing complete with filter " + filters[i].getName());
    }
    logger.trace2("<- Processing complete through all filters for "
      + indication.getCimClass().getName());
  }

  public static void allUnsubscribe(CxEventListener l) {
    CxEventFilter[] filters = getFilters();
    for (int i = 0; i < filters.length; ++i) {
      filters[i].unsubscribe(l);
    }
  }

  private CxEventFilter(String name, Query q, CxInstance inst) {
    this.name = name;
    this.query = q;
    this.inst = inst;

    assert (query.isForSingleVariable());

    logger.getLogger().info(
      "Creating event filter for " + q.getDomain().shortForm());
  }

  /**
   * Delivers only when the indication is an instance of the query domain and passes the query.
   * Delivery uses a copy of the subscriber list, and an exception from one listener is logged, so
   * the remaining listeners still receive the indication.
   */
  public void process(CxInstance indication) {
    if (indication.instanceOf(query.getDomain()) && query.test(indication)) {
      CxEventListener[] subscribers = getSubscribers();
      logger.trace3("---: " + getName() + " matches with " + subscribers.length
        + " subscriber(s).");
      for (int i = 0; i < subscribers.length; i++) {
        logger.trace3("---> " + getName() + " delivering to " + subscribers[i]);
        try {
          subscribers[i].receive(indication);
        } catch (Exception e) {
          logger.getLogger().warn("Exception trying to deliver an indication:",
            e);
        } finally {
          logger.trace3("<--- " + getName() + " delivery to " + subscribers[i]
            + " complete.");
        }
      }
    } else {
      logger.trace3("---: " + getName() + " doesn't match");
    }
  }

  /**
   * Checks if this filter is already subscribed with the given listener. This
   * will usually give a valid result only if the listener implements
   * CxNamedListener. In case other kinds of listeners are used, the listener is
   * just assumed to be not subscribed with this filter.
   */
  private boolean isAlreadySubscribedWith(CxEventListener listener) {
    boolean result = false;

    // Unnamed listeners skip the loop and count as not subscribed, so subscribe adds them without
    // any duplicate check.
    if (listener instanceof CxNamedListener) {
      String listenerName = ((CxNamedListener) listener).getName();
      Iterator itr = subscribedListeners.iterator();
      while (itr.hasNext()) {
        CxEventListener el = (CxEventListener) itr.next();
        String name = null;
        if (el instanceof CxNamedListener) {
          name = ((CxNamedListener) el).getName();
          if (name.equals(listenerName)) {
            result = true;
            // break here
            return result;
          }
        }
      }
    }
    return result;
  }

  /**
   * A listener whose name is already present is ignored. On the first subscriber, when the domain
   * overlaps CIM_InstCreation, a creation hook goes on the class that the necessary condition
   * requires for SourceInstance. A null class or TOP installs no hook.
   */
  public synchronized void subscribe(CxEventListener listener) {

    // add the listener if it is not already subscribed with this service
    if (isAlreadySubscribedWith(listener)) {
      return;
    }
    subscribedListeners.add(listener);

    CxClass instCreation = query.getDomain().getNamespace().getClassOrNull(
      "CIM_InstCreation");
    logger.trace1("event filter now has " + subscribedListeners.size()
      + " subscriber(s).");
    if (subscribedListeners.size() == 1 && instCreation != null
      && query.getDomain().meet(instCreation) != CxClass.BOTTOM) {
      CxProperty sourceInstance = instCreation
              .getPropertyOrNull("SourceInstance");
      CxCondition cond = query.getNecessaryCondition().forReference(
        sourceInstance);
      CxClass cc = cond.getDomain();
      if (cc != null) {
        logger.trace2("Registering a creation hook for " + cc.shortForm());
        if (cc != CxClass.TOP)
          registerCreationHook(cc);
      }
    }
  }

  /**
   * Whenever the list is empty after removal, the hook that subscribe may have placed is unlinked
   * from the same derived class; TOP is skipped as in subscribe.
   */
  public synchronized void unsubscribe(CxEventListener listener) {
    subscribedListeners.remove(listener);

    CxClass instCreation = query.getDomain().getNamespace().getClassOrNull(
      "CIM_InstCreation");
    if (subscribedListeners.size() == 0 && instCreation != null
      && query.getDomain().meet(instCreation) != CxClass.BOTTOM) {
      CxCondition cond = query.getNecessaryCondition().forReference(
        instCreation.getPropertyOrNull("SourceInstance"));
      CxClass cc = cond.getDomain();
      if (cc != CxClass.TOP) {
        unregisterCreationHook(cc);
      }
    }
  }

  public String getName() {
    return name;
  }

  /**
   * Joins local time, six zero fraction digits and the zone plus daylight offset in minutes. For
   * example, an offset of 3600000 ms with no daylight saving gives 3600000 / 60000 = 60, so the
   * text ends in .000000+060.
   */
  public static String now() {
    Calendar cal = Calendar.getInstance();
    int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

    String now = dateFormat.format(cal.getTime()) + ".000000"
      + decimalFormat.format(offset / 60000);

    return now;
  }

  /**
   * The new hook becomes the head of the chain and forwards to the previous head, so hooks already
   * on the class keep running.
   */
  private void registerCreationHook(CxClass cc) {
    cc.setCreationHook(new InstCreationHook(cc.getCreationHook()));
  }

  /**
   * Walks from the head with trail one link behind and unlinks the first hook owned by this
   * filter, moving the class's head pointer when that hook is the head. A chain without such a
   * hook is left as it is.
   */
  private void unregisterCreationHook(CxClass cc) {
    CxClass.CreationHook hook = cc.getCreationHook();
    CxClass.CreationHook trail = null;
    while (hook != null) {
      if (hook instanceof InstCreationHook
        && ((InstCreationHook) hook).getFilter() == this) {
        if (trail != null) {
          trail.setNextHook(hook.getNextHook());
        } else {
          cc.setCreationHook(hook.getNextHook());
        }
        break;
      } else {
        trail = hook;
        hook = hook.getNextHook();
      }
    }
  }

  public boolean isListeningFor(CxClass indicationClass) {
    return indicationClass.derivesFrom(query.getDomain());
  }

  /**
   * Adds a source-class test to the single-argument check; the assertion requires sourceInstance
   * to be a property exposed by the indication class.
   */
  public boolean isListeningFor(CxClass indicationClass,
    CxProperty sourceInstance, CxClass sourceClass) {
    assert indicationClass.exposes(sourceInstance);
    return (indicationClass.derivesFrom(query.getDomain()))
      &&
      // the source class must be able to satisfy the query's
      // necessary condition on the source instance
      (query.getNecessaryCondition().forReference(sourceInstance)
        .potentiallySatisfiedBy(sourceClass));
  }

  /**
   * Calls unsubscribe for each listener so the creation hook is unlinked once the list empties;
   * the final clear leaves the list empty in any case.
   */
  public synchronized void unsubscribeAll() {
    CxEventListener[] subscribers = getSubscribers();
    for (int i = 0; i < subscribers.length; i++) {
      unsubscribe(subscribers[i]);
    }
    subscribedListeners.clear();
  }

  public CxInstance getInstance() {
    return inst;
  }

  public synchronized CxEventListener[] getSubscribers() {
    return (CxEventListener[]) subscribedListeners
            .toArray(new CxEventListener[subscribedListeners.size()]);
  }

  /**
   * Stops at the first filter whose isListeningFor accepts the class; with no filters the answer
   * is false.
   */
  public static synchronized boolean isAnyoneListeningFor(CxClass indicationClass) {
    for (int i = 0; i < allFilters.size(); i++) {
      if (((CxEventFilter) allFilters.get(i)).isListeningFor(indicationClass)) {
        return true;
      }
    }
    return false;
  }

  public static synchronized boolean isAnyoneListeningFor(
    CxClass indicationClass, CxProperty sourceInstance, CxClass sourceClass) {

    for (int i = 0; i < allFilters.size(); i++) {
      if (((CxEventFilter) allFilters.get(i)).isListeningFor(indicationClass,
        sourceInstance, sourceClass)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prints each filter's name and Query text to standard output, then the Name of each subscriber
   * that has a listener representation; subscribers without one are not printed.
   */
  public static void showAllSubscriptions() {
    CxEventFilter[] filters = getFilters();
    System.out.println("*** Total of " + filters.length
      + " indication filter(s) available.");
    for (int i = 0; i < filters.length; ++i) {
      System.out.println("Filter " + filters[i].getName() + " handles "
        + "[" + filters[i].getInstance().getExpected("Query") + "]"
        + ":");
      CxEventListener[] listeners = filters[i].getSubscribers();

      for (int j = 0; j < listeners.length; j++) {
        CxInstance listenerInst = ListenerDestinationProvider
                .getListenerRepresentation(listeners[j]);
        if (listenerInst != null) {
          System.out.println("    sends to listener "
            + listenerInst.getExpected("Name"));
        }
      }
    }
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Keeps the ClassNotFoundException as the cause of the thrown error.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * One link in a class's creation-hook chain. It raises a CIM_InstCreation indication for each
   * new instance through its own filter, then always hands the instance on to the next hook.
   */
  private class InstCreationHook implements CxClass.CreationHook {
    private CxClass.CreationHook nextHook;

    public InstCreationHook(CxClass.CreationHook nextHook) {
      this.nextHook = nextHook;
    }

    /**
     * Builds the indication from CIM_InstCreation's default values in the new instance's
     * namespace, fills SourceInstance and IndicationTime, and passes it only through the owning
     * filter's process. A namespace without that class raises nothing, yet the next hook is still
     * called.
     */
    public void noticeCreation(CxInstance inst) {
      logger.getLogger().info("InstCreationHook.noticeCreation of " + inst.shortForm());
      CxClass ind = inst.getCimClass().getNamespace().getClassOrNull(
        "CIM_InstCreation");
      if (ind != null) {
        String now = CxEventFilter.now();
        Object[] values = ind.getDefaultValues();
        assert (CxType.supportingEmbeddedObject());
        ind.getPropertyOrNull("SourceInstance").set(values, inst);
        ind.getPropertyOrNull("IndicationTime").set(values, now);
        CxInstance indication = new CxInstance(ind, values);
        logger.getLogger().info("delivering " + indication.shortForm());
        process(indication);
      }
      if (nextHook != null) {
        nextHook.noticeCreation(inst);
      }
    }

    /**
     * Lets unregisterCreationHook tell which filter placed this hook.
     */
    public CxEventFilter getFilter() {
      return CxEventFilter.this;
    }

    public CxClass.CreationHook getNextHook() {
      return nextHook;
    }

    public void setNextHook(CxClass.CreationHook h) {
      nextHook = h;
    }
  }
}
