/*
 * Base for binary reply types: it holds the action id, application id, next update time span and
 * form info that subclass parsers fill in, and prints them in toString.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.FormInfo;

public abstract class SuperByteNdData extends BaseNdData {

	private static final long serialVersionUID = 1L;
	
	public String actionId;
	public String applicationId;
	public int nextUpdateTimeSpan;
	
	public FormInfo formInfo;

	public SuperByteNdData(byte[] data) {
		super(data);
	}
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("actionId").append(": ").append(actionId).append(", ");
        sb.append("applicationId").append(": ").append(applicationId).append(", ");
        sb.append("nextUpdateTimeSpan").append(": ").append(nextUpdateTimeSpan).append(", ");
        // formInfo stays null until a parser reads it, so it is printed as null in that case.
        sb.append("formInfo").append(": ").append(formInfo != null ? formInfo.toString() : "null").append("\n");
        return sb.toString();
    }

}
