/*
 * Carries a beacon's uuid, major and minor as strings plus its distance, built from a scanned
 * beacon, a monitored region or a bare uuid; equality compares only the three identifiers.
 */
package br.net.evviria.showb.model;

import java.io.Serializable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class AdBeacon implements Serializable{
	public String uuid;
	public String major;
	public String minor;
	public String name;
	public double distance;
	public int id;
	
	public AdBeacon(Beacon beacon) {
		// Identifiers are read only as far as the beacon has them, so a beacon with a single
		// identifier leaves major and minor null.
		if(beacon.getIdentifiers().size() > 0 ){
			this.uuid = beacon.getId1().toString();
		}
		
		if(beacon.getIdentifiers().size() > 1 ){
			this.major = beacon.getId2().toString();
		}
		
		if(beacon.getIdentifiers().size() > 2 ){
			this.minor = beacon.getId3().toString();
		}
		
		this.distance = beacon.getDistance();
	}
	
	public AdBeacon(Region region){
		// A null region identifier leaves the matching field null, and distance stays 0.
		if(region.getId1() != null){
			this.uuid = region.getId1().toString();
		}
		
		if(region.getId2() != null){
			this.major = region.getId2().toString();
		}
		
		if(region.getId3() != null){
			this.minor = region.getId3().toString();
		}
	}
	
	public AdBeacon(String uuid) {
		this.uuid = uuid;
		this.major = "2";
		this.minor = "1";
	}
	
	public AdBeacon() {
		super();
	}
	
	
	
	/**
	 * Compares uuid, major and minor only and ignores name, distance and id. When either side of a
	 * field is null, both must be null, so uuid "a" against null does not match. A null argument
	 * gives false, and a non-AdBeacon throws ClassCastException, which is caught and also gives
	 * false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		try {
			AdBeacon otherBeacon = (AdBeacon) o;
			if (otherBeacon != null) {
				result = true;
				if (uuid != null && otherBeacon.uuid != null)
					result = result && otherBeacon.uuid.equals(uuid);
				else
					result = result && otherBeacon.uuid == uuid;
				
				if (major != null && otherBeacon.major != null)
					result = result && (otherBeacon.major.equals(major));
				else
					result = result && (otherBeacon.major == major);
				
				if (minor != null && otherBeacon.minor != null)
					result = result && (otherBeacon.minor.equals(minor));
				else
					result = result && (otherBeacon.minor == minor);
			}
		} catch (ClassCastException e) {
			result = false;
		}
		return result;
	}
	
	public boolean isEmpty(){
		return uuid == null && major == null && minor == null;
	}
}
