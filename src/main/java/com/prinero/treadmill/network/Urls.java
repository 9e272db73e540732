/*
 * Builds the two server endpoints from the treadmill.host system property, or from a default host.
 */
package com.prinero.treadmill.network;

public class Urls {
	private static String host = System.getProperty("treadmill.host", "http://www.fitness-service.example/");
	
	public static String address = host + "client/app/app.do";
	public static String upload = host + "client/app/o_upload_image.do";

}
