/*
 * Holds the toast strings read by NetReader.readFormInfo; the list stays null when that method's
 * leading flag is not positive.
 */
package com.obnoren.protocol.binary.netreader;

import java.io.Serializable;
import java.util.ArrayList;

public class FormInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public ArrayList<String> toastList;
	
	/**
	 * Each entry gets a trailing comma, e.g. [a,b,]; a null list prints [].
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if(toastList != null){
			for(String toast : toastList){
				sb.append(toast).append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
}
