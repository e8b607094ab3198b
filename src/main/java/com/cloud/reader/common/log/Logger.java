/*
 * Both log overloads have empty bodies, so every call does nothing.
 */
package com.cloud.reader.common.log;

public class Logger {
	
	public static void log(String info) {
	}
	
	public static void log(int i , int j ) {
	}
}
