/*
 * Keeps instances of one class in a private repository and replays them into a lifecycle provider
 * on restore. Construction creates the encrypting repository and registers the handler with the
 * shared loader, whose thread later calls restore; store and remove mirror single changes into the
 * repository. Restore enumerates every stored instance and feeds each one to an inner receiver,
 * which recreates it through the given provider. Two flags record whether a restore is under way
 * and whether one has finished.
 */
package com.talranix.cxws.providers.repository;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.LifecycleProvider;
import com.talranix.log.TalraNixLogger;

public class RepositoryHandler 
    {
    private boolean restoredFromRepo;
    private boolean restoringFromRepo;
    private LifecycleProvider repo;
    private InstanceReceiverForRepoInstances instRecv;
    private CxClass cc;
    
    private static TalraNixLogger logger = TalraNixLogger.getLogger(RepositoryHandler.class.getName());
    
    public  RepositoryHandler(CxClass cc, LifecycleProvider prov)
        {
        this.cc = cc;
        instRecv  = new InstanceReceiverForRepoInstances(prov);
        repo = new ObfuscatingRepositoryProvider(cc, true);
        setRestoredFromRepo(false);
        setRestoredFromRepo(false);
        // Registration makes this handler part of the loader's run; the loader keeps it until it
        // is unregistered.
        RepositoryLoader.getRepositoryLoader().register(this);
        }
    
    public CxClass getCxClass()
        {
        return cc;
        }
    
    public void setRestoredFromRepo(boolean restoredFromRepo) 
        {
        this.restoredFromRepo = restoredFromRepo;
        }
    
    public boolean isRestoredFromRepo() 
        {
        return restoredFromRepo;
        }
    
    public void setRestoringFromRepo(boolean isRestoringFromRepo)
        {
        this.restoringFromRepo = isRestoringFromRepo;
        }
    
    public boolean isRestoringFromRepo()
        {
        return restoringFromRepo ;
        }
    
    
    /**
     * Repository errors are logged and swallowed, so callers get no sign that the instance was not
     * stored.
     */
    public void store(CxInstance inst)
        {
        logger.debug("Storing the instance ["+inst.getObjectPathString()  
                + "] in to the repository for the class :" + cc.getName() );
        try 
            {
            repo.createInstance(inst.toAssignments());
            } 
        catch (Exception ex) 
            {
            logger.errorMessage("Error while the instance [" + inst.getObjectPathString() 
                    + "] stored in to the repository for the class :" + cc.getName() ,ex);
            return ;
            }
        logger.debug("Instance ["+inst.getObjectPathString()  
                + "] is storeted to the repository for the class :" + cc.getName() );
        }
    
    public CxInstance retrieve(CxCondition con)
        {
        return null;
        }
    
    /**
     * As with store, a failed delete is only logged, and the success message is skipped.
     */
    public void remove(CxCondition con)
        {
        logger.debug("Removing the instance ["+con  
                + "] from the repository for the class :" + cc.getName() );
        try 
            {
            repo.deleteInstance(con);
            } 
        catch (Exception e) 
            {
            logger.errorMessage("Error while the Instance [" + con
                    + "] is removed from the repository for the class :" + cc.getName() , e);
            return ;
            }
        logger.debug("Instance ["+con  
                + "] is removed from the repository for the class :" + cc.getName() );
        }
    
    /**
     * Succeeds at most once. On an error the done flag stays false, so a later call enumerates
     * again. The restoring flag is true only while the enumeration runs, and the finally block
     * clears it whether the enumeration succeeds or throws.
     */
    public void restore()
        {
        logger.debug("Restoring from the repository for the class :" + cc.getName() );
        if (! isRestoredFromRepo() )
            {
            try 
                {
                setRestoringFromRepo(true);
                repo.enumerateDirectInstances(CxCondition.ALWAYS, instRecv);
                }
            
            catch (Exception e) 
                {
                logger.errorMessage("Error while restoring for the class :" +cc.getName(), e);
                return ;
                }
            finally
                {
                setRestoringFromRepo(false);
                }
            setRestoredFromRepo(true);
            logger.debug("Restore is done for the class :" +  cc.getName());
            }
        }
    
    /**
     * Each instance is recreated on its own: a failure is logged, the next instance still arrives,
     * and the done message is logged either way.
     */
    class InstanceReceiverForRepoInstances extends InstanceReceiver
        {
        private LifecycleProvider prov;
        
        public InstanceReceiverForRepoInstances(LifecycleProvider prov)
            {
            this.prov = prov;
            }
        
        protected void accept(CxInstance inst)
            {
            try 
                {
                logger.debug("Restoring the instance :"+ inst.getObjectPathString());
                // The stored instance is converted with toAssignments, the same form store uses
                // when writing it to the repository.
                prov.createInstance(inst.toAssignments());
                }
            catch (Exception e) 
                {
                logger.errorMessage("Error while restoring the instance :" +inst.getObjectPathString(), e);
                }
            logger.debug("Restore is done for the instance :"+ inst.getObjectPathString()); 
            }
        }
     }
