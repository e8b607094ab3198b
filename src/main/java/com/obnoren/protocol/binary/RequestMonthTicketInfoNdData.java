/*
 * Decodes a single monthly-ticket record for a resource and user from a binary response. After the
 * head check, an outer record holds a count, and when the count is positive one nested record of
 * thirteen strings follows. The strings cover resource and user ids, content, author and names,
 * ticket counts, rank, the help URL, the user image and a description. On a failed head check only
 * resultState and errMsg are set. toString joins all thirteen fields in their read order.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

public class RequestMonthTicketInfoNdData extends BaseNdData {

	private static final long serialVersionUID = 1L;
	public String resId;
	public String userId;
	public String content;
	public String author;
	public String resname;
	public String username;
	public String ticketCount;
	public String ticketHelpUrl;
	public String currentCount;
	public String monthRank;
	public String monthLeave;
	public String userImgSrc;
	public String ticketDesc;
	
	public RequestMonthTicketInfoNdData(byte[] data) {
		super(data);
	}

	@Override
	void parseData(byte[] b) {
		// Null data leaves every field untouched.
		if (null != b) {
			NetReader reader = new NetReader(b);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				int nums = reader.readInt();
				if (nums != 0) {
					reader.recordBegin();
					int resultCount = reader.readInt();
					// A zero or negative count skips the nested record and leaves all thirteen
					// fields null; the outer recordEnd still runs.
					if (resultCount > 0) {
						reader.recordBegin();
						// Thirteen string reads in fixed order. Counts and rank arrive as text and
						// are stored without conversion.
						resId = reader.readString();
						userId = reader.readString();
						content = reader.readString();
						author = reader.readString();
						resname = reader.readString();
						username = reader.readString();
						ticketCount = reader.readString();
						ticketHelpUrl = reader.readString();
						currentCount = reader.readString();
						monthRank = reader.readString();
						monthLeave = reader.readString();
						userImgSrc = reader.readString();
						ticketDesc = reader.readString();
						
						reader.recordEnd();
					}
					reader.recordEnd();
				}
			} else {
				resultState = reader.getResult();
				errMsg = reader.getErrorMsg();
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("resId= ").append(resId);
		sb.append(", userId= ").append(userId);
		sb.append(", content= ").append(content);
		sb.append(", author= ").append(author);
		sb.append(", resname= ").append(resname);
		sb.append(", username= ").append(username);
		sb.append(", ticketCount= ").append(ticketCount);
		sb.append(", ticketHelpUrl= ").append(ticketHelpUrl);
		sb.append(", currentCount= ").append(currentCount);
		sb.append(", monthRank= ").append(monthRank);
		sb.append(", monthLeave= ").append(monthLeave);
		sb.append(", userImgSrc= ").append(userImgSrc);
		sb.append(", ticketDesc= ").append(ticketDesc);
		
		
		return sb.toString();
	}
}
