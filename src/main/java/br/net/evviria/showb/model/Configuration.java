/*
 * Keeps one shared set of scan and notification settings as strings; getInstance creates it on its
 * first call, and every field stays null until setDefaultValues fills it.
 */
package br.net.evviria.showb.model;

public class Configuration {
	private static Configuration instance;
	
	public String BACKGROUND_BETWEEN_SCAN_PERIOD;
	public String BACKGROUND_SCAN_PERIOD;
	public String FOREGROUND_BETWEEN_SCAN_PERIOD;
	public String FOREGROUND_SCAN_PERIOD;
	public String NOTIFICATION_TIMEOUT_MIN;
	public String NOTIFICATION_MUTE_MIN;
	
	public static Configuration getInstance(){
		if(instance == null)
			instance = new Configuration();
		
		return instance;
	}
	
	private Configuration() {
	}
	
	/**
	 * Overwrites all six fields, so any values set earlier are lost.
	 */
	public void setDefaultValues() {
		BACKGROUND_BETWEEN_SCAN_PERIOD = "20000";
		BACKGROUND_SCAN_PERIOD = "3000";
		FOREGROUND_BETWEEN_SCAN_PERIOD = "3000";
		FOREGROUND_SCAN_PERIOD = "3000";
		NOTIFICATION_TIMEOUT_MIN = "5";
		NOTIFICATION_MUTE_MIN = "0";
	}
}
