/*
 * Describes a picture by id, source string and count, with value equality over those three fields
 * so separate instances holding matching values compare equal.
 */
package com.obnoren.protocol.binary;

import android.text.TextUtils;

import java.io.Serializable;

public class Image implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public int id;

	public String imgSrc;

	public int imgNums;// 图章张数(用作图章)
	
	@Override
	public String toString() {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("id: ").append(id).append(", ");
		stringBuilder.append("imgSrc: ").append(imgSrc).append(", ");
		stringBuilder.append("imgNums: ").append(imgNums).append(", ");
	
		return stringBuilder.toString();
	}
	
	@Override
	public boolean equals(Object object) {
		// Object.equals covers identity; failing that, another Image matches when id and imgNums
		// are equal and TextUtils.equals finds the sources equal, two nulls included.
		boolean equals = super.equals(object);
		if(!equals && object != null && object instanceof Image) {
			Image compareTarget = (Image) object;
			if(id == compareTarget.id &&
					TextUtils.equals(imgSrc, compareTarget.imgSrc) &&
					imgNums == compareTarget.imgNums) {
				equals = true;
			} else {
				equals = false;
			}
		}
		return equals;
	}
}
