package com.cloud.base.graphics.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Cuts a tall image of text into its text rows and reflows them: each row is cut at the blank
 * columns between its characters, and the pieces are packed into output lines no wider than
 * lineWidth source pixels. A line is a list of source rectangles to be drawn side by side.
 */
public class BitmapSplitter {

	/** Per-channel (alpha, red, green, blue) difference below which a pixel counts as background. */
	private static final int TOLERANCE = 48;

	private final Bitmap bitmap;
	private final int lineWidth;
	private final int screenHeight;

	/**
	 * @param bitmap       the image
	 * @param lineWidth    the widest line in source pixels
	 * @param screenHeight images no taller than this are no text pages and are not split
	 */
	public BitmapSplitter(Bitmap bitmap, int lineWidth, int screenHeight) {
		this.bitmap = bitmap;
		this.lineWidth = Math.max(1, lineWidth);
		this.screenHeight = screenHeight;
	}

	/**
	 * The output lines, or null when the image is missing, fits on the screen, has no two text
	 * rows on a plain background or holds a block taller than a quarter screen (a picture rather
	 * than a page of text).
	 */
	public ArrayList<ArrayList<Rect>> split() {
		if (bitmap == null || bitmap.isRecycled() || bitmap.getHeight() <= screenHeight) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] row = new int[width];
		int background = findBackground(row);

		// text rows: runs of rows that hold a non-background pixel
		boolean[] inked = new boolean[height];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				if (!isBackground(row[x], background)) {
					inked[y] = true;
					break;
				}
			}
		}
		ArrayList<int[]> bands = new ArrayList<int[]>();
		int start = -1;
		for (int y = 0; y <= height; y++) {
			boolean ink = y < height && inked[y];
			if (ink && start < 0) {
				start = y;
			} else if (!ink && start >= 0) {
				bands.add(new int[] { Math.max(0, start - 1), Math.min(height, y + 1) });
				start = -1;
			}
		}
		if (bands.size() < 2) {
			return null;
		}
		for (int[] b : bands) {
			// a block taller than a quarter screen is a picture, not a line of text
			if (b[1] - b[0] > screenHeight / 4) {
				return null;
			}
		}

		ArrayList<ArrayList<Rect>> lines = new ArrayList<ArrayList<Rect>>();
		int[] band = new int[width + 2];
		for (int[] b : bands) {
			int top = b[0];
			int bottom = b[1];
			boolean[] column = new boolean[width];
			int[] pixels = new int[width * (bottom - top)];
			bitmap.getPixels(pixels, 0, width, 0, top, width, bottom - top);
			for (int y = 0; y < bottom - top; y++) {
				for (int x = 0; x < width; x++) {
					if (!column[x] && !isBackground(pixels[y * width + x], background)) {
						column[x] = true;
					}
				}
			}
			// cut points: the middle of each blank run between inked columns
			int left = 0;
			while (left < width && !column[left]) {
				left++;
			}
			int right = width;
			while (right > left && !column[right - 1]) {
				right--;
			}
			if (left >= right) {
				continue;
			}
			int cuts = 0;
			band[cuts++] = left;
			int x = left;
			while (x < right) {
				if (!column[x]) {
					int gapStart = x;
					while (x < right && !column[x]) {
						x++;
					}
					band[cuts++] = (gapStart + x) / 2;
				} else {
					x++;
				}
			}
			band[cuts++] = right;

			// pack the pieces into lines of at most lineWidth
			ArrayList<Rect> line = new ArrayList<Rect>();
			int used = 0;
			for (int i = 0; i + 1 < cuts; i++) {
				int pieceLeft = band[i];
				int pieceRight = band[i + 1];
				while (pieceRight - pieceLeft > 0) {
					int w = Math.min(pieceRight - pieceLeft, lineWidth);
					if (used + w > lineWidth && !line.isEmpty()) {
						lines.add(line);
						line = new ArrayList<Rect>();
						used = 0;
					}
					line.add(new Rect(pieceLeft, top, pieceLeft + w, bottom));
					used += w;
					pieceLeft += w;
				}
			}
			if (!line.isEmpty()) {
				lines.add(line);
			}
		}
		return lines.isEmpty() ? null : lines;
	}

	/** The most frequent colour of the image's first and last rows. */
	private int findBackground(int[] row) {
		int width = bitmap.getWidth();
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int best = 0xffffffff;
		int bestCount = 0;
		for (int y : new int[] { 0, bitmap.getHeight() - 1 }) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				Integer c = counts.get(row[x]);
				int n = c == null ? 1 : c + 1;
				counts.put(row[x], n);
				if (n > bestCount) {
					bestCount = n;
					best = row[x];
				}
			}
		}
		return best;
	}

	private static boolean isBackground(int color, int background) {
		return Math.abs(((color >>> 24) & 0xff) - ((background >>> 24) & 0xff)) < TOLERANCE
				&& Math.abs(((color >> 16) & 0xff) - ((background >> 16) & 0xff)) < TOLERANCE
				&& Math.abs(((color >> 8) & 0xff) - ((background >> 8) & 0xff)) < TOLERANCE
				&& Math.abs((color & 0xff) - (background & 0xff)) < TOLERANCE;
	}
}
