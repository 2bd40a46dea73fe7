/*
 * Holds the server host and ports; IPAdd is built once from IP when the class loads.
 */
package com.welrinor.util;

public class IP {
	public static String IP = "203.0.113.10";
	public static String IPAdd = "http://" + IP + ":" +8001+"/";
	public static int SocketPort = 8002;
}
