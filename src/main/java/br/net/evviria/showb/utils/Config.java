package br.net.evviria.showb.utils;

/**
 * Build-time switches of the app.
 */
public class Config {
	/** Whether the splash loads the scan and notification settings from the backend. */
	public static final boolean LOAD_FROM_API_CONFIG = true;
}
