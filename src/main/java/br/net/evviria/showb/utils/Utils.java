package br.net.evviria.showb.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Checks and switches of the device's network and Bluetooth.
 */
public class Utils {

	/**
	 * Whether there is an active network that is connected.
	 */
	public static boolean verificaConexao(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Whether the device has a Bluetooth adapter and it is on.
	 */
	public static boolean getBluetoothState() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Turns the Bluetooth adapter on or off.
	 */
	public static void setBluetooth(boolean enable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return;
		}
		if (enable) {
			adapter.enable();
		} else {
			adapter.disable();
		}
	}

	/**
	 * The hardware address of wlan0 as AA:BB:CC:DD:EE:FF, or "" when there is none.
	 */
	public static String getMacAddr() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] mac = nif.getHardwareAddress();
				if (mac == null) {
					return "";
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}
}
