/*
 * Builds, caches and returns cover bitmaps for the bookshelf. A book's cover is decoded from an
 * image found for it, or drawn as the default cover with its title wrapped on top, then saved as a
 * JPEG at the book cover path. A folder's cover is a 2x2 grid of up to four child covers, saved as
 * a PNG at the cover cache path. A BookShelfDatabase record per path decides whether the default
 * drawable is used directly or a cover file is needed. The singleton builds one default drawable
 * and one default thumbnail the first time they are needed, and the grid layout depends on that
 * thumbnail.
 */
package com.cloud.reader.bookshelf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BookCoverCache {
	/**
	 * Cover records looked up by path: getCachedCover fills a CoverCacheEntry and reports whether
	 * one was found.
	 */
	private BookShelfDatabase cache = null;
	/**
	 * Loaded once by getDefaultCoverDrawable and handed to every caller as the same instance.
	 */
	private Drawable defaultCoverDrawable = null;
	/**
	 * Thumbnail sized so two fit across the default cover, built once by getDefaultCoverBitmap;
	 * getChildCoverX reads this field directly.
	 */
	private Bitmap defaultCoverBitmap = null;

	/**
	 * Runs once, from InstanceHolder, so ApplicationInit.appContext must already be set when
	 * getInstance is first called.
	 */
	private BookCoverCache() {
		cache = new BookShelfDatabase(ApplicationInit.appContext);
	}

	public static BookCoverCache getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Type 1 gives the default cover. Type 2 treats coverPath as an index, accepts 0 to 5 and
	 * passes it to getPlaceholderCover, which resolves only 0 and returns null for the others. A
	 * null path, no record, another type or an out-of-range index falls back to the default cover.
	 * A coverPath that is not an integer makes parseInt throw NumberFormatException.
	 */
	public Drawable loadCoverDrawable(String path) {
		if (path != null) {
			CoverCacheEntry cch = new CoverCacheEntry();
			if (cache.getCachedCover(path, cch) && cch != null) {
				if (cch.type == 1) {
					return getDefaultCoverDrawable();
				} else if (cch.type == 2) {
					int resid = Integer.parseInt(cch.coverPath);
					if (resid > -1 && resid <= 5)
						return getPlaceholderCover(resid);
				}
			}
		}

		return getDefaultCoverDrawable();
	}

	public final Drawable getDefaultCoverDrawable() {
		if (defaultCoverDrawable == null) {
			defaultCoverDrawable = ApplicationInit.appContext.getResources().getDrawable(
					R.drawable.shelf_default_cover);
		}
		return defaultCoverDrawable;
	}

	public final Bitmap getDefaultCoverBitmap() {
		if (defaultCoverBitmap == null) {
			int padding = AppUtils.dpToPx(2.0F);
			Drawable default_cover = getDefaultCoverDrawable();
			// Two thumbnails and three paddings fit across the cover, less 6 px: a 200 px wide
			// cover with 2dp = 4 px gives (200 - 12) / 2 - 6 = 88. A 300 px tall cover then gives
			// a height of 88 * 300 / 200 = 132.
			int width = (default_cover.getIntrinsicWidth() - 3 * padding) / 2 - 6;
			int height = width
					* default_cover.getIntrinsicHeight() / default_cover
						.getIntrinsicWidth();
			defaultCoverBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(defaultCoverBitmap);
			Drawable cover = ApplicationInit.appContext.getResources().getDrawable(
					R.drawable.book_cover_bg);
			cover.setBounds(0, 0, width, height);
			cover.draw(canvas);
			cover.setBounds(0, 0, 0, 0);

			canvas.save();
		}
		return defaultCoverBitmap;
	}

	/**
	 * True when there is no record for path or its type is neither 1 nor 2, the cases where
	 * callers go on to build a cover file.
	 */
	public boolean isCoverInvalid(String path) {
		CoverCacheEntry cch = new CoverCacheEntry();
		boolean bValue = cache.getCachedCover(path, cch);
		return !bValue
				|| cch == null
				|| (cch.type != 2 && cch.type != 1);
	}

	public final boolean isSupportedImage(String path) {
		return BookFileUtils.isImageFile(path);
	}

	/**
	 * Return whether there are cached covers, return true if there are, false
	 * otherwise
	 */
	public boolean hasCachedCover(String path) {
		// Checks only the folder-style cover cache path that buildFolderCover writes, not the
		// per-book JPEG that hasCoverCache checks.
		String coverPath = BookFileUtils.getCoverCachePath(new File(path));
		File coverFile = new File(coverPath);
		if (coverFile != null && coverFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Do not use for book list, because it may block UI thread
	 */
	public Bitmap getCover(String path, boolean cache) {
		String coverPath = BookFileUtils.getCoverCachePath(new File(path));
		File coverFile = new File(coverPath);
		// With cache set, a missing file is built by prepareCover, which renders path as a folder
		// cover and saves it. The same File is then checked again and decoded, so a failed build
		// still ends in null.
		if (coverFile == null || !coverFile.exists()) {
			if (cache) {
				prepareCover(path);
			} else {
				return null;
			}
		}
		Bitmap bitmap = null;
		if (coverFile != null && coverFile.exists()) {
			// Cover file exists, decode it
			bitmap = readCoverFile(coverFile);
		}
		return bitmap;
	}

	/**
	 * Return whether the book cover cache, return true if there are, false
	 * otherwise
	 */
	public boolean hasCoverCache(String path) {
		// Checks the per-book JPEG written by saveJpegCover, the same path getCoverBitmap and
		// createCoverCache use.
		String coverPath = BookFileUtils.getBookCoverPath(path);
		File coverFile = new File(coverPath);
		if (coverFile != null && coverFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Do not use for book list, because it may block UI thread.
	 */
	public Bitmap getCoverBitmap(String path, String name, boolean cache) {
		String coverPath = BookFileUtils.getBookCoverPath(path);
		File coverFile = new File(coverPath);
		// Same flow as getCover, but against the book cover path: createCoverCache writes the
		// JPEG, and the bitmap is read back from disk.
		if (coverFile == null || !coverFile.exists()) {
			if (cache) {
				createCoverCache(path, name);
			} else {
				return null;
			}
		}
		Bitmap bitmap = null;
		if (coverFile != null && coverFile.exists()) {
			// Cover file exists, decode it
			bitmap = readCoverFile(coverFile);
		}
		return bitmap;
	}

	/**
	 * Return the cached (or newly cached) cover of a book, or else a
	 * placeholder cover drawn with the book title.
	 */
	public Bitmap loadBookCover(String path, String name) {
		Bitmap bitmap = null;

		// Only paths without a usable record go through the file cache. A null or recycled result
		// falls through to a titled placeholder at the default cover's intrinsic size.
		if (path != null && isCoverInvalid(path)) {
			bitmap = getCoverBitmap(path, name, true);
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		Drawable default_cover = getDefaultCoverDrawable();
		bitmap = drawPlaceholderCover(path, name,
				default_cover.getIntrinsicWidth(),
				default_cover.getIntrinsicHeight());
		return bitmap;
	}

	/**
	 * Generate a placeholder cover for a book file, which is a default cover
	 * image with book title.
	 */
	private Bitmap drawPlaceholderCover(String path, String name, int width,
			int height) {
		// The default drawable's bitmap is copied as mutable RGB_565, so the title is drawn on a
		// private bitmap and the shared drawable stays unchanged.
		BitmapDrawable cover = (BitmapDrawable) loadCoverDrawable(path);
		Bitmap coverBitmap = null;
		if (cover != null) {
			coverBitmap = cover.getBitmap()
					.copy(Bitmap.Config.RGB_565, true);
		}

		if (path != null || !TextUtils.isEmpty(name)) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.BLACK);
			textPaint.setAntiAlias(true);
			// Covers taller than 220 px get 13sp text, smaller ones 9sp.
			if (height > 220) {
				textPaint.setTextSize(AppUtils.spToPx(13.0F));
			} else {
				textPaint.setTextSize(AppUtils.spToPx(9.0F));
			}
			try {
				Canvas canvas = new Canvas(coverBitmap);
				// With no name given, the book file's display name is the title.
				if (TextUtils.isEmpty(name)) {
					File book = new File(path);
					String fileName = BookFileUtils.toDisplayText(book.getName());
					drawWrappedText(canvas, fileName,
							getCoverRect(coverBitmap.getWidth(), coverBitmap.getHeight()), textPaint);
				} else {
					drawWrappedText(canvas, name,
							getCoverRect(coverBitmap.getWidth(), coverBitmap.getHeight()), textPaint);
				}
			} catch (IllegalStateException e) {
			}
		}
		return coverBitmap;
	}

	/**
	 * Returns true when the JPEG already exists or was just written, and false when decodeCover
	 * gives null or anything throws. saveJpegCover recycles the decoded bitmap, so callers read
	 * the file back instead of keeping it.
	 */
	public boolean createCoverCache(String path, String name) {
		// Cache the default cover bitmap if no cache
		if (!hasCoverCache(path)) {
			try {
				Bitmap cover = decodeCover(path, name);
				if (cover != null) {
					saveJpegCover(path, cover);
				} else {
					return false;
				}
			} catch (Exception e) {
				Logger.error(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only when the folder cover file already exists. Otherwise it lists path's
	 * children, builds and saves the folder cover, and still returns false.
	 */
	public boolean prepareCover(String path) {
		if (hasCachedCover(path)) {
			return true;
		} else {
			ArrayList<File> children = BookFileUtils.listChildren(new File(path));
			getInstance().buildFolderCover(new File(path), children);
		}

		return false;
	}

	public Bitmap decodeCover(String path, String name) {
		// If no cache, find cover from files
		String coverPath = BookFileUtils.findCoverImage(path);
		Bitmap bitmap = null;
		// No image found: a titled placeholder is drawn, and a null or recycled placeholder gives
		// null.
		if (coverPath == null) {
			if (TextUtils.isEmpty(name)) {
				File book = new File(path);
				name = BookFileUtils.toDisplayText(book.getName());
			}
			Drawable default_cover = getDefaultCoverDrawable();
			bitmap = drawPlaceholderCover(path, name,
					default_cover.getIntrinsicWidth(),
					default_cover.getIntrinsicHeight());
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			} else {
				return null;
			}
		} else {
			// Decode file
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds = false;
			// A decoded image is scaled to the default cover's intrinsic size when either side
			// differs, so every cached cover matches the shelf size. For a 200x300 cover, a
			// 600x900 image becomes 200x300.
			bitmap = BitmapFactory.decodeFile(coverPath, options);
			if (bitmap == null) {
				Logger.error(" null error " + coverPath);
				return null;
			} else {
				Drawable default_cover = getDefaultCoverDrawable();
				if (bitmap.getWidth() != default_cover
						.getIntrinsicWidth()
						|| bitmap.getHeight() != default_cover
								.getIntrinsicHeight()) {
					bitmap = Bitmap.createScaledBitmap(bitmap,
							default_cover.getIntrinsicWidth(),
							default_cover.getIntrinsicHeight(), true);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Writes cover as full-quality JPEG to the book cover path for path, then recycles it. An
	 * empty path writes nothing and leaves the bitmap untouched. An IOException is logged at debug
	 * level.
	 */
	public void saveJpegCover(String path, Bitmap cover) {
		if (!TextUtils.isEmpty(path))
			try {
				String coverPath = BookFileUtils.getBookCoverPath(path);
				FileOutputStream fileIs = new FileOutputStream(new File(coverPath));
				DataOutputStream dataOut = new DataOutputStream(fileIs);
				writeBitmap(cover, Bitmap.CompressFormat.JPEG, dataOut);
				dataOut.close();
				if (!cover.isRecycled()) {
					cover.recycle();
				}
			} catch (IOException e) {
				Logger.debug(e);
			}
	}

	/**
	 * Here path is the target file itself, and the bitmap is not recycled; buildFolderCover
	 * returns that same bitmap after saving it.
	 */
	public void savePngCover(String path, Bitmap cover) {
		if (!TextUtils.isEmpty(path))
			try {
				FileOutputStream fileIs = new FileOutputStream(new File(path));
				DataOutputStream dataOut = new DataOutputStream(fileIs);
				writeBitmap(cover, Bitmap.CompressFormat.PNG, dataOut);
				dataOut.close();
			} catch (IOException e) {
				Logger.debug(e);
			}
	}

	public Drawable getPlaceholderCover(int resid) {
		Drawable cover = null;
		switch (resid) {
		case 0:
			cover = ApplicationInit.appContext.getResources().getDrawable(
					R.drawable.shelf_default_cover);
			break;
		}
		return cover;
	}

	/**
	 * Gives each of the first four children that is a file, has no usable record and is an image a
	 * per-book JPEG for the grid to read. A null list is filled by listing dir, and an empty list
	 * stops here.
	 */
	private void cacheFolderChildren(File dir, ArrayList<File> children) {
		if (children == null) {
			children = BookFileUtils.listChildren(dir);
		}

		if (children.size() == 0)
			return;

		for (int index = 0; index < children.size() && index < 4; index++) {
			File file = children.get(index);
			if (file.isFile()) {
				if (isCoverInvalid(file.getAbsolutePath())) {
					// scan child cover
					if (isSupportedImage(file.getAbsolutePath())) {
						createCoverCache(file.getAbsolutePath(), null);
					}
				}
			}
		}
	}

	/**
	 * Build a folder cover from up to four files inside it. If there is a
	 * cache, return the cached bitmap.
	 */
	public Bitmap buildFolderCover(File dir, ArrayList<File> children) {
		String coverPath = BookFileUtils.getCoverCachePath(dir);
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(coverPath)) {
			return null;
		}
		File coverFile = new File(coverPath);
		if (coverFile.exists()) {
			bitmap = readCoverFile(coverFile);
		} else {
			// Child covers are prepared first. Then up to four thumbnails are drawn on a canvas
			// the size of the default cover, child i in grid slot i + 1: slots 1 and 2 form the
			// top row, odd slots sit left and even slots right.
			cacheFolderChildren(dir, children);
			String newPath = BookFileUtils.getCoverCachePath(dir);

			Drawable cover = getDefaultCoverDrawable();
			bitmap = Bitmap.createBitmap(cover.getIntrinsicWidth(),
					cover.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			int fileCount = children.size();
			Paint textPaint = new Paint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(AppUtils.spToPx(6.0F));
			for (int i = 0; i < fileCount && i < 4; i++) {
				File file = children.get(i);
				String name = BookFileUtils.toDisplayText(file.getName());
				// Building the thumbnail here also sets defaultCoverBitmap, which getChildCoverX
				// reads without building it.
				Bitmap defaultBitmap = getDefaultCoverBitmap();
				Rect rect = getCoverRect(defaultBitmap.getWidth(),
						defaultBitmap.getHeight());
				rect.left += getChildCoverX(i + 1);
				rect.right += getChildCoverX(i + 1);
				rect.top += getChildCoverY(i + 1);
				rect.bottom += getChildCoverY(i + 1);
				if (file.isDirectory()) {
					canvas.drawBitmap(defaultBitmap, getChildCoverX(i + 1), getChildCoverY(i + 1), null);
					drawWrappedText(canvas, name, rect, textPaint);
				} else {
					canvas.drawBitmap(getDefaultCoverBitmap(), getChildCoverX(i + 1), getChildCoverY(i + 1), null);
					boolean showtitle = false;
					Bitmap cachedCover = null;
					if (isCoverInvalid(file.getAbsolutePath())) {
						cachedCover = getCoverBitmap(file.getAbsolutePath(), null, true);
					}
					// With no cover file, the default drawable's bitmap stands in and the title is
					// drawn over it.
					if (cachedCover == null) {
						BitmapDrawable coverDrawable = (BitmapDrawable) getInstance().loadCoverDrawable(file.getAbsolutePath());
						cachedCover = coverDrawable.getBitmap();
						showtitle = true;
					}

					Matrix matrix = new Matrix();
					// Fits the cover inside the thumbnail with 2dp left on each side. For an
					// 88x132 thumbnail, 2dp = 4 px and a 200x300 cover, the scale factors are
					// 80/200 = 0.4 and 124/300 ≈ 0.41.
					matrix.postScale(
							(float) (defaultBitmap.getWidth() - AppUtils.dpToPx(4.0F))
									/ cachedCover.getWidth(),
							(float) (defaultBitmap.getHeight() - AppUtils.dpToPx(4.0F))
									/ cachedCover.getHeight());
					matrix.postTranslate(getChildCoverX(i + 1) + AppUtils.dpToPx(2.0F),
							getChildCoverY(i + 1) + AppUtils.dpToPx(2.0F));
					canvas.drawBitmap(cachedCover, matrix, null);
					if (showtitle) {
						drawWrappedText(canvas, name, rect, textPaint);
					}
				}
			}

			try {
				// Release cached png
				String oldPath = BookFileUtils.getCoverCachePath(dir);
				if (!TextUtils.isEmpty(oldPath)
						&& (new File(oldPath)).delete()) {
				}

				// Once the PNG is saved, the next call for the same dir takes the readCoverFile
				// branch instead of redrawing.
				savePngCover(newPath, bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Draws at most two lines. Each line takes the longest prefix whose measured width is below
	 * rect's width and centers it; the rest of the text carries to the next line. If text is still
	 * left on the second line and more than one character fits, that line is drawn left-aligned as
	 * the prefix minus its last character plus "...". Line l sits at rect.top + (textSize + 1dp) *
	 * l. Empty text, or a line where not even one character fits, ends the drawing.
	 */
	public void drawWrappedText(Canvas canvas, String text, Rect rect,
			Paint paint) {
		int lines = 2;
		for (int l = 0; l < lines; ++l) {
			int bytesToMeasure = text.length();
			int bytesConsumed = 0;
			int measuredWidth = 0;
			for (bytesToMeasure = text.length(); bytesToMeasure > 0; bytesToMeasure--) {
				measuredWidth = (int) paint.measureText(text, 0, bytesToMeasure);
				if (measuredWidth < rect.width()) {
					break;
				}
			}

			int gravityOffset = 0;
			int y = (int) (rect.top + (paint.getTextSize() + AppUtils.dpToPx(1.0F)) * l);

			String currentText = "";
			if (l == lines - 1 && bytesToMeasure < text.length()
					&& bytesToMeasure > 1) {
				currentText = text.substring(0, bytesToMeasure - 1);
				currentText = currentText + "...";
				bytesConsumed = text.length();
			} else if (bytesToMeasure > 0) {
				currentText = text.substring(0, bytesToMeasure);
				// A 100 px wide rect and an 80 px prefix give an offset of (100 - 80) / 2 = 10.
				gravityOffset = (rect.width() - measuredWidth) / 2;
				bytesConsumed = bytesToMeasure;
			} else {
				return;
			}

			canvas.drawText(currentText, gravityOffset + rect.left, y, paint);
			text = text.substring(bytesConsumed);
		}
	}

	/**
	 * Odd slots go in the left column, even slots in the right. The spare width is split into
	 * three equal gaps: a 200 px cover and an 88 px thumbnail give offset 8, so x is 8 or 8 + 8 +
	 * 88 = 104. getDefaultCoverBitmap must have run before this.
	 */
	private int getChildCoverX(int index) {
		Drawable cover = getDefaultCoverDrawable();
		int offset = (cover.getIntrinsicWidth() - 2 * defaultCoverBitmap.getWidth()) / 3;
		if (index % 2 == 1) {
			return offset;
		} else {
			return 2 * offset + defaultCoverBitmap.getWidth();
		}
	}

	/**
	 * Slots 1 and 2 form the top row and 3 and 4 the bottom, with the spare height split into
	 * three gaps; this method builds the thumbnail itself if needed.
	 */
	private int getChildCoverY(int index) {
		Drawable cover = getDefaultCoverDrawable();
		Bitmap bitmap = getDefaultCoverBitmap();
		int offset = (cover.getIntrinsicHeight() - 2 * bitmap.getHeight()) / 3;
		if (index <= 2) {
			return offset;
		} else {
			return 2 * offset + bitmap.getHeight();
		}
	}

	/**
	 * The title box is 64% of the width, centered plus 1 px, and starts 29% down. For an 88x132
	 * bitmap, rectWidth is 56, left is 17 and top is 38.
	 */
	private Rect getCoverRect(int width, int height) {
		Rect rect = new Rect(0, 0, 0, 0);
		int rectWidth = (int) (width * 0.64);

		rect.left = (width - rectWidth) / 2 + 1;
		rect.right = rect.left + rectWidth;
		rect.top = (int) (height * 0.29);
		rect.bottom = rectWidth;
		return rect;
	}

	/**
	 * Parse bitmap from cover bitmap file
	 */
	public Bitmap readCoverFile(File file) {
		// A null or missing file gives null, and any exception from opening or decoding is printed
		// and also gives null.
		Bitmap bitmap = null;
		if (file != null && file.exists()) {
			try {
				FileInputStream fileIs = new FileInputStream(file);
				DataInputStream dataIn = new DataInputStream(fileIs);
				bitmap = readBitmap(dataIn);
				dataIn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Writes the given Bitmap onto the given stream in the given format. It is
	 * the responsibility of the caller to close the stream.
	 */
	private void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format,
			DataOutputStream dataOut) throws IOException {
		// Quality 100 is the highest JPEG setting; PNG, being lossless, ignores it.
		bitmap.compress(format, 100, dataOut);
	}

	/**
	 * Parse a bitmap object from the given Inputstream
	 */
	private Bitmap readBitmap(DataInputStream dataIn) throws IOException,
			ClassNotFoundException {
		return BitmapFactory.decodeStream(dataIn);
	}

	/**
	 * We use the Initialization on Demand Holder pattern here.
	 */
	private static class InstanceHolder {
		/**
		 * Created when getInstance first touches this class; the JVM's class initialization makes
		 * that happen once, even across threads.
		 */
		private static BookCoverCache instance = new BookCoverCache();
	}
}
