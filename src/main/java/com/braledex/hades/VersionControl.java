/*
 * Holds version constants and prints a startup banner with product text, version and release,
 * followed by the operating system, Java vendor and VM version, and file encoding read from system
 * properties. StartServices prints it before creating the server, and this class's own main prints
 * it alone.
 */
package com.braledex.hades;

public class VersionControl {

	public final static String VERSION		="1.00";
	public final static String RELEASE		="20180928";

	private final static String PRODUCT_NAME	="Northwind Alert";
	private final static String PRODUCT_LINE	="Northwind Job Monitoring";
	private final static String PRODUCT_SLOGAN	="We are CONNECTED @ API";
	private final static String COPYRIGHT		="e-mail: support@northwind.example\n(C) Copyright Northwind Systems, 2017.";

	/**
	 * Version and release joined by one space.
	 */
	public static final String getVersionAndRelease(){
		return VersionControl.VERSION+" "+VersionControl.RELEASE;
	}

	public static void printCopyright(){
		System.out.println(
				"\n\n"+
				VersionControl.PRODUCT_NAME+".\n"+
				"Version "+VersionControl.VERSION+" Release "+VersionControl.RELEASE+".\n"+
				VersionControl.PRODUCT_LINE+".\n"+
				VersionControl.PRODUCT_SLOGAN+".\n"+
				COPYRIGHT+"\n");
		System.out.println("Operating system: "+System.getProperty("os.name")+" "+System.getProperty("os.version"));
		System.out.println("Java version: "+System.getProperty("java.vendor")+" "+System.getProperty("java.vm.version"));
		// A property that is unset yields null from System.getProperty, and the concatenation then
		// prints "null".
		System.out.println("Character Encoding: "+System.getProperty("file.encoding")+" "+System.getProperty("file.encoding.pkg")+"\n");
		System.out.println(
				"\"Specialization is for insects.\"\n"+
				"- Robert A. Heinlein\n");
	}

	public static void main(String[] args) {
		VersionControl.printCopyright();
	}
}
