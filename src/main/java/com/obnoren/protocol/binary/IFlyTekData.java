/*
 * Plain holder pairing an icon string with a display name.
 */
package com.obnoren.protocol.binary;

public class IFlyTekData {
	
	public String icon;
	
	public String name;
	
}
