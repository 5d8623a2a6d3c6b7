/*
 * A single background thread that restores every registered repository handler, optionally after
 * another thread has finished. Handlers add themselves on construction. run first joins the
 * awaited thread if one was set, then calls restore on each handler in registration order.
 */
package com.talranix.cxws.providers.repository;

import com.talranix.cxws.CxClass;
import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;
import java.util.Iterator;

public class RepositoryLoader extends Thread
    {
    private ArrayList repoList = new ArrayList();
    private static TalraNixLogger logger = TalraNixLogger.getLogger(RepositoryLoader.class.getName());
    private static RepositoryLoader self = null;
    
    /**
     * The instance is created on the first call and then reused, so every handler registers with
     * the same loader.
     */
    public static RepositoryLoader getRepositoryLoader()
        {
        if(self == null)
            {
            self = new RepositoryLoader();
            }
        return self;
        }
    private RepositoryLoader()
        {
        super(RepositoryLoader.class.getSimpleName());
        }

    public void register(RepositoryHandler repoPrv)
        {
        repoList.add(repoPrv);
        }
    private Thread waitToCompleteThread = null;
    public void unregister(RepositoryHandler repoPrv)
        {
        repoList.remove(repoPrv);
        }
    
    /**
     * This only takes effect if it is set before the thread starts, since run reads it once at its
     * beginning.
     */
    public void setWaitingForCompletionOf(Thread th)
        {
        waitToCompleteThread = th;
        }
    
    public void run()
        {   
        if(waitToCompleteThread != null)
            {
            try
                {
                logger.infoMessage("Infinitely Waiting for the thread " + waitToCompleteThread.getName() + " to complete");
                // If the join is interrupted, the error is logged and loading goes ahead without
                // waiting further.
                waitToCompleteThread.join();
                }
            catch(InterruptedException ex)
                {
                logger.error(ex);
                }
            logger.infoMessage("The thread " + waitToCompleteThread.getName() + " is completed and " + getName() + " is starting ..");
            }
        logger.infoMessage("The thread " + getName() + " is starting ..");
        Iterator itr = repoList.iterator();
        while(itr.hasNext())
            {
            // An exception here ends the run, so handlers later in the list are not restored;
            // restore itself logs and returns on its own errors.
            try 
                {
                RepositoryHandler repoHand = (RepositoryHandler)itr.next();
                CxClass cl = repoHand.getCxClass();
                logger.debug("Restoring the instance from repository for the class :" + cl.getName());
                repoHand.restore();
                logger.debug("Restoring is completed for the class :" + cl.getName());
                } catch (Exception e)
                    {
                    logger.errorMessage("Error while restoring filter from repository:", e);
                    return;
                    }   
            }
        logger.infoMessage("The thread " + getName() + " is completed");
        }
    
    }
