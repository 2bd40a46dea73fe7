/*
 * Mutable app-wide settings: three paths start empty and isClient starts true.
 */
package com.welrinor.util;

public class StaticString {
	public static String image_folder="";
	public static String folderName="";
	public static String photoDir="";
	public static boolean isClient=true;
}
