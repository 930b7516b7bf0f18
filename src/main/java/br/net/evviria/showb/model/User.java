package br.net.evviria.showb.model;

import java.io.Serializable;

/**
 * Class representing a user. Stores information about the user like name and 
 * which beacon should be used as virtual beacon.
 */
public class User implements Serializable{
	
	/** Key used to store user in shared preferences. */
    public static String preferenceUser = "user";
    
    /** User's id. */
	public int id;
	/** User's name */
	public String name;
	/**
	 * User's "virtual beacon". Beacon that will be used on Mbzone.
	 */
	public AdBeacon virtualBeacon;
	/**
	 * Whether the user has Mbzone enabled.
	 * <i>true</i> if enabled, <i>false</i> otherwise.
	 */
	public boolean isMBzoneActive;
}
