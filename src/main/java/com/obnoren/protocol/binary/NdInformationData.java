/*
 * Builds the list of view items for an account information screen from a byte array. parseData
 * fills userImgSrc and panels from the reader, and right after super(src) the constructor turns
 * them into the card list. That list opens with a spacer and an avatar card, puts a spacer before
 * each panel's items and ends with a spacer. cards is final and built once, so later reassignment
 * of panels does not change it.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

import com.obnoren.protocol.binary.netreader.NetReader;
import com.obnoren.protocol.view.AbstractViewItem;
import com.obnoren.protocol.view.ViewItem;

import java.util.ArrayList;

public class NdInformationData extends SuperCardNdData {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every position, absolute or relative, gets view type 5, so all panel items share one type.
	 */
	private static final ViewItem.PeekCallback DEFAULT_VIEW_TYPE_PEEKER = new ViewItem.PeekCallback() {
		
		@Override
		public int peek(int absPosition, int relPosition) {
			return 5;
		}
	};
	
	public final ArrayList<ViewItem> cards;
	
	public ArrayList<AccountPanel> panels;
	
	/**
	 * Neither this field nor panels has an initializer, because an initializer would run after
	 * super(src) returns and overwrite any value set during it.
	 */
	public String userImgSrc;
	
	public NdInformationData(byte[] src) {
		super(src);
		cards = convert();
	}
	
	@Override
	public ArrayList<ViewItem> getCards() {
		return cards;
	}
	
	/**
	 * With two panels the result is spacer, avatar, spacer, panel-one items, spacer, panel-two
	 * items, spacer; with no panels it is just spacer, avatar, spacer.
	 */
	private ArrayList<ViewItem> convert() {
		ArrayList<ViewItem> ret = new ArrayList<ViewItem>();
		ret.add(new EmptyCard());
		InformationAvatarCard ic = new InformationAvatarCard();
		ic.userImgSrc = userImgSrc;
		ret.add(ic);
		// panels stays null when the response could not be parsed
		if (panels != null) {
			for (AccountPanel p : panels) {
				ret.add(new EmptyCard());
				ret.addAll(p.convert(DEFAULT_VIEW_TYPE_PEEKER));
			}
		}
		ret.add(new EmptyCard());
		return ret;
	}

	@Override
	void parseData(byte[] src) {
		NetReader reader = new NetReader(src);
		reader.openDebugMode();
		if (reader.headCheck()) {
			resultState = reader.getResult();
			if (reader.readInt() != 0) {// Start pack
				reader.recordBegin();
				actionId = reader.readString();
				applicationId = reader.readString();
				nextUpdateTimeSpan = reader.readInt();
				userImgSrc = reader.readString();
				panels = parseAccountPanels(reader);
				reader.recordEnd();
			}
		} else {// Head check fail
			resultState = reader.getResult();
			this.errMsg = reader.getErrorMsg();
		}
		this.formInfo = reader.readFormInfo();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[");
		// Each panel is followed by a comma, so two panels print as "[a,b,]" after the parent
		// text.
		if (panels != null) {
			for (AccountPanel p : panels) {
				sb.append(p.toString()).append(",");
			}
		}
		return sb.append("]").toString();
	}

	public class InformationAvatarCard extends AbstractViewItem {

		public String userImgSrc;

		@Override
		public int getViewStyle() {
			return 1;
		}

		@Override
		public int getViewType() {
			return 4;
		}

		@Override
		public boolean equals(Object o) {
			// If the parent comparison fails, another avatar card still counts as equal when both
			// image sources match, and two null sources also match.
			boolean equals = super.equals(o);
			if (!equals && o != null && o instanceof InformationAvatarCard) {
				InformationAvatarCard c = (InformationAvatarCard) o;
				equals = TextUtils.equals(userImgSrc, c.userImgSrc);
			}
			return equals;
		}
	}
}
