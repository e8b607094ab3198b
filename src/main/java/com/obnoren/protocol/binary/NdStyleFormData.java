/*
 * Decodes a styled page description: header fields, title, focused tab id and frame name, then the
 * form list through the inherited parseFormEntity, then the focused form's name, then formInfo.
 * equals counts two instances as equal when their toString text matches, so every field toString
 * prints, each form included, takes part in the comparison.
 */
package com.obnoren.protocol.binary;

import com.obnoren.protocol.binary.netreader.NetReader;

@SuperTable(version = 7)
public class NdStyleFormData extends SuperStyleFormData {
	public String title;
	public int focusTabId;
	public String frameName;
	public String focusFormName;

	public NdStyleFormData(byte[] data) {
		super(data);
	}

	@Override
	protected void parseData(byte[] b) {
		if (null != b) {
			NetReader reader = new NetReader(b);
			if (reader.headCheck()) {
				resultState = reader.getResult();
				int nums = reader.readInt();
				if (nums != 0) {
					reader.recordBegin();
					actionId = reader.readString();
					applicationId = reader.readString();
					nextUpdateTimeSpan = reader.readInt();
					title = reader.readString();
					focusTabId = reader.readInt();
					frameName = reader.readString();
					// parseFormEntity must consume exactly the form section, because focusFormName
					// is read straight after it.
					parseFormEntity(reader);
					focusFormName = reader.readString();
					reader.recordEnd();
				}
			} else {
				resultState = reader.getResult();
				errMsg = reader.getErrorMsg();
			}
			// Read only when b is non-null, but on both head-check outcomes.
			formInfo = reader.readFormInfo();
		}
	}

	@Override
	public boolean equals(Object anObject) {
		if (anObject != null) {
			if (anObject == this) {
				return true;
			} else if (anObject instanceof NdStyleFormData) {
				// Equality goes through the full text dump, so any field that toString does not
				// print is ignored.
				return this.toString().equals(((NdStyleFormData) anObject).toString());
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder(super.toString());
		res.append("title: ").append(title).append(", ");
		res.append("focusTabId: ").append(focusTabId).append(", ");
		res.append("frameName: ").append(frameName).append(", ");
		res.append("focusFormName: ").append(focusFormName).append(":\n");
		// Forms are separated by a line of '=' signs between entries but not after the last. A
		// null entry prints nothing but still gets a separator when it is not last.
		if (formList != null) {
			int size = formList.size();
			for (int i = 0; i < size; i++) {
				FormEntity entity = formList.get(i);
				if (entity != null) {
					res.append("  ").append(entity.toString());
				}
				if (i < size - 1) {
					res.append("=========\n");
				}
			}
		}
		return res.toString();
	}
}
