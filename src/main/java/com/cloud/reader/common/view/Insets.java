/*
 * Plain holder for four integer edge values, set by the constructor and publicly mutable
 * afterward.
 */
package com.cloud.reader.common.view;

public class Insets {
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public Insets(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
