/*
 * Decodes the user's ticket summary from a byte array: a head with a title and link, then a
 * content text and a footer text. These are read in that order inside the pack and variable
 * sections, each opened by a nonzero int flag. When the head check fails, only the result state
 * and error message are set.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

public class NdMyTicketData extends BaseNdData {

	private static final long serialVersionUID = 1L;
	
	public Head head;
	
	/** 描述信息 */
	public String content;
	
	/** 尾部数据 */
	public String footer;

	public NdMyTicketData(byte[] src) {
		super(src);
	}

	@Override
	void parseData(byte[] src) {
		if (src != null) {
			NetReader reader = new NetReader(src);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				if (reader.readInt() != 0) {// Start pack
					reader.recordBegin();
					if (reader.readInt() != 0) {// Start variable
						reader.recordBegin();
						
						// head is created whenever the variable section is present, so if split
						// yields fewer than two parts it stays non-null with null title and url.
						head = new Head();
						String[] str = split(reader.readString());
						if (str != null && str.length >= 2) {
							head.title = str[0];
							head.url = str[1];
						}
						
						content = reader.readString();
						footer = reader.readString();
						
						reader.recordEnd();
					}
					reader.recordEnd();
				}
			} else {// Head check error
				resultState = reader.getResult();
				this.errMsg = reader.getErrorMsg();
			}
		}
	}

	@Override
	public String toString() {
		// A null head prints as "**".
		return new StringBuilder().append("head: ").append(head == null ? "**" : head).append(", content: ")
				.append(content).append(", footer: ").append(footer).toString();
	}
	
	public class Head {

		/** 标题信息 */
		public String title;
		
		/** 地址 */
		public String url;
		
		@Override
		public String toString() {
			return new StringBuilder().append("title: ").append(title).append(", url:").append(url).toString();
		}
	}

}
