/*
 * Describes one volume creation step: the pool that holds the volume, the extents that make it up,
 * whether those extents are striped, and a storage setting. The constructor passes VOLUME to the
 * ApTask base, so the task type is fixed when the object is created.
 */
package com.talranix.utils.autoProvision;

import com.talranix.toolkit.common.ObjectID;
import com.talranix.toolkit.topology.StorageSetting;

import java.util.ArrayList;
import java.util.Iterator;

public class ApVolumeTask extends ApTask
{
    public static int CONCATENATED = 0;
    public static int STRIPED = 1;

    private ObjectID storagePoolId;     // pool Id to create the volume
    /**
     * Starts null; setExtentIDs must supply a list before getExtentIdNames is called.
     */
    private ArrayList extentIDs = null;       // list of extent ids in the volume
    private boolean striped = false;
    private StorageSetting storageSetting;

    public ApVolumeTask()
    {
        super(ApTask.VOLUME);
    }

    /**
     * Returns an array of extent names in VM format.
     * @return
     */
    public String [] getExtentIdNames()
    {
        // Sizes the array from the list and casts each element to ObjectID, so every entry must be
        // an ObjectID. For example, a list of three IDs gives a three-element array of their
        // toString forms in list order.
        String [] names = new String[extentIDs.size()];
        Iterator it = extentIDs.iterator();
        int i = 0;
        while (it.hasNext())
            names[i++] = ((ObjectID)it.next()).toString();
        return names;
    }

    public ArrayList getExtentIDs()
    {
        return extentIDs;
    }

    public void setExtentIDs(ArrayList extentIDs)
    {
        this.extentIDs = extentIDs;
    }

    public void setStoragePoolID(ObjectID poolID)
    {
        this.storagePoolId = poolID;
    }

    public ObjectID getStoragePoolID()
    {
        return this.storagePoolId;
    }

    public StorageSetting getStorageSetting()
    {
        return this.storageSetting;
    }

    public void setStorageSetting(StorageSetting storageSetting)
    {
        this.storageSetting = storageSetting;
    }

    public void setStriped(boolean striped)
    {
        this.striped = striped;
    }

    public boolean isStriped()
    {
        return this.striped;
    }
}
