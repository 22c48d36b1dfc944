/*
 * Integer message codes 1 to 6 and two string keys, shared as interface constants by any class
 * that implements or imports them.
 */
package it.infofactory.checkup.myaudio.bluetooth;

public interface Constants {
	
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int AD2DP_PROXY_READY = 6;

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

}
