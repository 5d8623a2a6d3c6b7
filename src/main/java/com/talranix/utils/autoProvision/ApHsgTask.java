/*
 * Holds the settings for one host storage group step of an auto-provisioning job: the storage
 * system and group identifiers, the host modes, the ports, and the volumes and initiators to map
 * or remove. The no-argument constructor fixes the task type to HSG through the ApTask base. The
 * full constructor chains to it before copying each argument, so every instance reports the HSG
 * type. The volumes and unitNumbers arrays are parallel: the unit number at index i belongs to the
 * volume at index i. Every accessor stores or returns the reference it is given, with no checks or
 * copies.
 */
package com.talranix.utils.autoProvision;

import com.talranix.toolkit.common.ObjectID;

import java.util.Collection;

/**
 * A substep for a ApJob. This object stores the hostStorageGroup, which is composed
 * of the VolumeNumber, VolumeName, and InitiatorID. These objects are defined in the
 * ApJob object.
 */

public class ApHsgTask extends ApTask {
    private ObjectID storageSystemId; // CIM Object ID for storage system
    private String hsgName; // HostStorage Group name
    private String protocolControllerName; // Protocol Controller Name, for example, Prot3
    private ObjectID oid; // ObjectID of HostStorageGroup
    private String hostMode; // Host mode for creating a new volume
    private String hostMode2; // Volume Host mode for creating a new volume
    private ObjectID[] portIds; // Port names in case of creating a new volume
    private ObjectID[] volumes; // Array of ObjectID, as passed to invokeMethod
    /**
     * Raw Collection, so the element type is not enforced here; it stays null unless
     * setVolumesToDelete is called.
     */
    private Collection volumesToDelete; // Array of ObjectID, of volumes to
                                        // delete
    private String[] unitNumbers; // Array of unitNumbers, mapped in the same
                                  // sequence to volumes
    private String[] initiators; // Array of initiator IDs
    /**
     * Raw Collection like volumesToDelete; the full constructor does not fill it, so it is null
     * until its setter runs.
     */
    private Collection initiatorsToDelete; // Array of initiatorsID to delete
    private boolean newHsgFlag; // flag whether it is for the purpose of new hsg
    // creation or to modify the existing hsg
    private boolean pathProvFlag; // flag to indicate to reuse existing path and
                                  // delete all but one path.
    private String[] portNames; // Port names in case of creating a new volume

    /**
     * Constructor - default type is HSG
     * 
     * @see com.talranix.utils.autoProvision.ApTask
     */
    public ApHsgTask() {
        super();
        // Marks the task as HSG, as the volume and zone tasks mark themselves VOLUME and ZONE, so
        // the kind of step can be read from the type alone.
        super.setType(ApTask.HSG);
    }

    /**
     * Constructor with multiple parameters
     * 
     * @param storageId
     * @param hsgName
     * @param pctrlName
     * @param oid
     * @param hostMode
     * @param hostMode2
     * @param portIds
     * @param volumes
     * @param unitNumbers
     * @param initiators
     * @param flag
     */
    public ApHsgTask(ObjectID storageId, String hsgName, String pctrlName,
            ObjectID oid, String hostMode, String hostMode2, ObjectID[] portIds,
            ObjectID[] volumes, String[] unitNumbers, String[] initiators,
            boolean flag) {
        // Chains to the default constructor so the HSG type is set before any field is filled.
        // portNames, volumesToDelete and initiatorsToDelete are not parameters and stay null until
        // their setters are called.
        this();

        this.storageSystemId = storageId;
        this.protocolControllerName = pctrlName;
        this.hsgName = hsgName;
        this.oid = oid;
        this.hostMode = hostMode;
        this.hostMode2 = hostMode2;
        this.portIds = portIds;
        // Volumes and unit numbers are stored as given, with no check on their lengths, so callers
        // keep the two arrays the same length and in matching order.
        this.volumes = volumes;
        this.unitNumbers = unitNumbers;
        this.initiators = initiators;
        // True means the task builds a new group; false means it changes the existing group named
        // by hsgName and oid.
        this.newHsgFlag = flag;
    }

    public void setStorageSystemId(ObjectID storageSystemId) {
        this.storageSystemId = storageSystemId;
    }

    public ObjectID getStorageSystemId() {
        return this.storageSystemId;
    }

    public void setHsgName(String names) {
        this.hsgName = names;
    }

    public String getHsgName() {
        return this.hsgName;
    }

    public String getProtocolControllerName() {
        return this.protocolControllerName;
    }

    public void setProtocolControllerName(String protocolControllerName) {
        this.protocolControllerName = protocolControllerName;
    }

    public void setOid(ObjectID oid) {
        this.oid = oid;
    }

    public ObjectID getOid() {
        return this.oid;
    }

    public void setHostMode(String mode) {
        this.hostMode = mode;
    }

    public String getHostMode() {
        return this.hostMode;
    }

    public void setHostMode2(String mode) {
        this.hostMode2 = mode;
    }

    public String getHostMode2() {
        return this.hostMode2;
    }

    /**
     * Port IDs can only be supplied through the full constructor, because there is no matching
     * setter.
     */
    public ObjectID[] getPortIds() {
        return this.portIds;
    }

    public void setVolumes(ObjectID[] volumes) {
        this.volumes = volumes;
    }

    public ObjectID[] getVolumes() {
        return this.volumes;
    }

    public void setUnitNumbers(String[] numbers) {
        this.unitNumbers = numbers;
    }

    public String[] getUnitNumbers() {
        return this.unitNumbers;
    }

    public void setInitiators(String[] initiators) {
        this.initiators = initiators;
    }

    public String[] getInitiators() {
        return this.initiators;
    }

    /**
     * Port names are kept apart from portIds and are set only here, never by a constructor.
     */
    public void setPortNames(String[] names) {
        this.portNames = names;
    }

    public String[] getPortNames() {
        return this.portNames;
    }

    public void setNewHsgFlag(boolean flag) {
        this.newHsgFlag = flag;
    }

    public boolean getNewHsgFlag() {
        return this.newHsgFlag;
    }

    public Collection getVolumesToDelete() {
        return volumesToDelete;
    }

    public void setVolumesToDelete(Collection volumesToDelete) {
        this.volumesToDelete = volumesToDelete;
    }

    public Collection getInitiatorsToDelete() {
        return initiatorsToDelete;
    }

    public void setInitiatorsToDelete(Collection initiatorsToDelete) {
        this.initiatorsToDelete = initiatorsToDelete;
    }
}
