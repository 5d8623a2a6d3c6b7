/*
 * Holds one zoning step: the zone name, the fabric and port IDs it spans, whether to create a new
 * zone or reuse an existing one by ID, and an optional alias array. The constructors chain, so the
 * ZONE type is always set first, then the name, fabric, ports and create flag, and last the
 * aliases.
 */
package com.talranix.utils.autoProvision;

public class ApZoneTask extends ApTask {
	private String zoneName = null; // complete zone alias path
	private long fabricId = 0;
	private long[] portIds = null;
	/**
	 * Stays 0 until setExistingZoneId is called, because no constructor sets it.
	 */
	private long existingZoneId = 0;
	private boolean newZone = false;
    /**
     * Defaults to an empty two-slot array; the five-argument constructor and setZoneAlias replace
     * it with whatever array is passed, null included.
     */
    private String [] zoneAlias=new String[2];


	public ApZoneTask() {
		setType(ApTask.ZONE);
	}

	public ApZoneTask(String zoneName, long fabricId, long[] portIds, boolean createZone)
	{
		this();
		this.zoneName = zoneName;
		this.fabricId = fabricId;
		this.portIds = portIds;
		this.newZone = createZone;
	}
    
    public ApZoneTask(String zoneName, long fabricId, long[] portIds, boolean createZone, String[] zoneAlias)
    {
        this(zoneName, fabricId, portIds, createZone);
        
        this.zoneAlias = zoneAlias;
    }

	public void setZoneName(String name)
	{
		this.zoneName = name;
	}

	public String getZoneName()
	{
		return this.zoneName;
	}

	public long getFabricId() {
		return fabricId;
	}

	public long[] getPortIds() {
		return portIds;
	}

	public void setFabricId(long fabricId) {
		this.fabricId = fabricId;
	}

	public void setPortIds(long[] portIds) {
		this.portIds = portIds;
	}

	public void setNewZone(boolean newzone)
	{
		this.newZone = newzone;
	}

	public boolean getNewZone()
	{
		return this.newZone;
	}

	public long getExistingZoneId()
	{
		return this.existingZoneId;
	}

	public void setExistingZoneId(long zoneid)
	{
		this.existingZoneId = zoneid;
	}

    public String [] getZoneAlias()
    {
        return this.zoneAlias;
    }
    
    public void setZoneAlias(String [] alias)
    {
        this.zoneAlias = alias;
    }
}
