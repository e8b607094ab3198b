/*
 * Shows one image at a time and pages through its neighbours, either the images of a folder or the
 * entries of an archive. onCreate reads the extras, builds the folder list when it is not an
 * archive, and shows the start image. turn picks the next image index: a folder image is decoded
 * at once, while an archive entry is extracted on a worker thread and its path comes back through
 * handler to the main thread. show decodes the file and hands the bitmap to ImageCanvas, which
 * owns it. scaleStep, rotateSetp and the drag offsets are read only when the canvas is drawn.
 */
package com.cloud.reader.bookread.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.browser.compressfile.CompressFile;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.browser.compressfile.ZipCompressFile;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 普通图片浏览：显示一张图片，可缩放（scaleStep）、旋转（rotateSetp，每步90度），并在同一目录或同一压缩包的
 * 图片之间前后翻看。
 *
 * Extras: "filepath" the image file; "compressFileAbsolutePath", "filePathList" (entry names),
 * "compressEntryIdList" (zip entry indexes) and "filePosition" when it comes from an archive;
 * "fileList" (image paths of a folder) otherwise, else the images beside the file are used;
 * "scaleStep" and "rotateSetp" the start zoom and rotation.
 *
 * Taps on the left or right third of the screen (or the volume / left-right keys) go to the
 * previous or next image, a tap in the middle zooms in one step, a double tap resets the zoom, a
 * long press rotates by 90 degrees; a zoomed image is moved by dragging.
 */
public class ViewImage extends BaseActivity {

	/**
	 * Worker-thread results: arg1 carries the entry index and obj the extracted file path.
	 */
	private static final int MSG_LOADED = 1;
	private static final int MSG_FAILED = 2;
	/**
	 * Each step multiplies the fitted scale by 1.25, so -3 gives about 0.51 of the fit and 8 about
	 * 5.96.
	 */
	private static final int MIN_SCALE_STEP = -3;
	private static final int MAX_SCALE_STEP = 8;

	private ImageCanvas imageView;
	private String path;
	private String compressFileAbsolutePath;
	private ArrayList<String> entryList;
	private ArrayList<String> entryIdList;
	private ArrayList<String> folderList;
	/**
	 * Index of the shown image in entryList or, outside archives, in folderList.
	 */
	private int position;
	private int scaleStep;
	private int rotateSetp;
	/**
	 * Set while an archive entry is being extracted; further turns are ignored until handler
	 * clears it.
	 */
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		path = extras.getString("filepath");
		compressFileAbsolutePath = extras.getString("compressFileAbsolutePath");
		entryList = extras.getStringArrayList("filePathList");
		entryIdList = extras.getStringArrayList("compressEntryIdList");
		position = extras.getInt("filePosition", 0);
		scaleStep = extras.getInt("scaleStep", 0);
		rotateSetp = extras.getInt("rotateSetp", 0);
		if (!isArchive()) {
			folderList = imagesOf(extras.getStringArrayList("fileList"), path);
			// A path missing from the list gives indexOf -1, which becomes 0.
			position = Math.max(0, folderList.indexOf(path));
		}

		imageView = new ImageCanvas(this);
		setContentView(imageView);
		show(path);
	}

	private boolean isArchive() {
		// An archive path without entry names is treated as a folder image.
		return !TextUtils.isEmpty(compressFileAbsolutePath) && entryList != null;
	}

	/** The given paths if they are existing images, else the images in the file's folder. */
	private ArrayList<String> imagesOf(ArrayList<String> given, String file) {
		ArrayList<String> list = new ArrayList<String>();
		if (given != null) {
			for (String p : given) {
				if (p != null && isImage(p) && new File(p).isFile()) {
					list.add(p);
				}
			}
		}
		if (list.isEmpty() && file != null) {
			File parent = new File(file).getParentFile();
			String[] names = parent == null ? null : parent.list();
			if (names != null) {
				// Names are sorted as strings, so "10.jpg" comes before "2.jpg".
				Arrays.sort(names);
				for (String name : names) {
					if (isImage(name)) {
						list.add(new File(parent, name).getAbsolutePath());
					}
				}
			}
		}
		return list;
	}

	private static boolean isImage(String name) {
		return AppUtils.endsWithAnySuffix(name, R.array.fileEndingImage);
	}

	/** Goes to the neighbouring image (direction -1 or 1), or tells that there is none. */
	private void turn(final int direction) {
		if (loading) {
			return;
		}
		final int size = isArchive() ? entryList.size() : folderList.size();
		int target = position + direction;
		// Non-image entries are skipped: from position 2 going forward, with entry 3 "a.txt" and
		// entry 4 "b.png", target ends at 4. An empty folder list gives size 0 and the edge toast.
		while (target >= 0 && target < size
				&& !isImage(isArchive() ? entryList.get(target) : folderList.get(target))) {
			target += direction;
		}
		if (target < 0 || target >= size) {
			ToastUtil.showResShort(direction < 0 ? R.string.vipImage_label_firstVipPicAlready
					: R.string.vipImage_label_lastVipPicAlready);
			return;
		}
		final int index = target;
		if (!isArchive()) {
			position = index;
			show(folderList.get(index));
			return;
		}
		loading = true;
		showWaiting(false, 0);
		new Thread() {
			public void run() {
				// Extraction runs off the main thread; the message hands the result to handler, so
				// show runs on the main thread.
				String file = extractEntry(index);
				Message msg = handler.obtainMessage(file == null ? MSG_FAILED : MSG_LOADED, index, 0, file);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** Extracts the archive entry at index; null when that fails. */
	private String extractEntry(int index) {
		try {
			CompressFile compressFile = CompressFileFactory.createCompressFile(compressFileAbsolutePath);
			if (compressFile == null) {
				return null;
			}
			String name = entryList.get(index);
			// A zip with entry ids is extracted by the id parsed from its string; a malformed id
			// throws, is caught, and ends as MSG_FAILED.
			if (compressFile instanceof ZipCompressFile && entryIdList != null && index < entryIdList.size()) {
				return ((ZipCompressFile) compressFile).extractIndexToCache(name,
						Integer.parseInt(entryIdList.get(index)));
			}
			return compressFile.extractEntry(name, false);
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// loading is cleared whatever the outcome, but position changes only when the entry
			// was extracted.
			loading = false;
			hideWaiting();
			if (msg.what == MSG_LOADED) {
				position = msg.arg1;
				show((String) msg.obj);
			} else {
				ToastUtil.showResShort(R.string.unzip_fail);
			}
		}
	};

	private void show(String file) {
		Bitmap bitmap = decode(file);
		if (bitmap == null) {
			ToastUtil.showResShort(R.string.common_message_fileReadError);
			// On failure the current image stays; only a first image that cannot be read closes
			// the screen.
			if (imageView.bitmap == null) {
				finish();
			}
			return;
		}
		path = file;
		imageView.setBitmap(bitmap);
	}

	/** Decodes the file, halving its size until it is no more than twice the screen's. */
	private Bitmap decode(String file) {
		if (file == null || !new File(file).isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, options);
			int max = 2 * Math.max(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
			int sample = 1;
			// Example: a 1080x1920 screen gives max 3840, and an 8000x6000 image goes through
			// sample 2 (4000 wide, still too large) to sample 4 (2000x1500).
			while (options.outWidth / sample > max || options.outHeight / sample > max) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(file, options);
		} catch (OutOfMemoryError e) {
			Logger.error(e);
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_PAGE_UP:
			turn(-1);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_PAGE_DOWN:
			turn(1);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		if (imageView != null) {
			// Passing null recycles the shown bitmap through setBitmap.
			imageView.setBitmap(null);
		}
		super.onDestroy();
	}

	/** Draws the bitmap fitted to the view, zoomed by scaleStep, rotated by rotateSetp. */
	private class ImageCanvas extends View {

		/**
		 * Package-visible so show can tell whether any image has been shown yet.
		 */
		Bitmap bitmap;
		/**
		 * Drag offset of the image centre from the view centre in pixels; onDraw keeps it inside
		 * the allowed range.
		 */
		private float offsetX, offsetY;
		private final Matrix matrix = new Matrix();
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final GestureDetector detector;

		ImageCanvas(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
			detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true here lets the detector receive the rest of the gesture.
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// Example: a width of 1080 gives thirds of 360, so a tap at x=200 goes back,
					// at x=900 goes forward, and at x=500 zooms in.
					float third = getWidth() / 3f;
					if (e.getX() < third) {
						turn(-1);
					} else if (e.getX() > 2 * third) {
						turn(1);
					} else if (scaleStep < MAX_SCALE_STEP) {
						scaleStep++;
						invalidate();
					}
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					scaleStep = 0;
					offsetX = offsetY = 0;
					invalidate();
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					rotateSetp = (rotateSetp + 1) % 4;
					offsetX = offsetY = 0;
					invalidate();
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					// At step 0 or below the whole image fits the view, so dragging does nothing.
					if (scaleStep > 0) {
						offsetX -= dx;
						offsetY -= dy;
						invalidate();
					}
					return true;
				}
			});
		}

		void setBitmap(Bitmap newBitmap) {
			// The old bitmap is recycled here, so no other code may keep drawing it.
			if (bitmap != null && bitmap != newBitmap) {
				bitmap.recycle();
			}
			bitmap = newBitmap;
			offsetX = offsetY = 0;
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return detector.onTouchEvent(event) || super.onTouchEvent(event);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bitmap == null || bitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
				return;
			}
			// A start value from the extras can lie below the minimum; it is raised here.
			if (scaleStep < MIN_SCALE_STEP) {
				scaleStep = MIN_SCALE_STEP;
			}
			// A negative rotation from the extras is normalised, for example -1 becomes 3.
			int turns = ((rotateSetp % 4) + 4) % 4;
			boolean sideways = turns % 2 == 1;
			// Width and height are swapped for 90 and 270 degrees so that the fit uses the rotated
			// size.
			float w = sideways ? bitmap.getHeight() : bitmap.getWidth();
			float h = sideways ? bitmap.getWidth() : bitmap.getHeight();
			float fit = Math.min(getWidth() / w, getHeight() / h);
			// Example: a 1080x1920 view and a 2000x1000 bitmap give fit = min(0.54, 1.92) = 0.54;
			// at step 2 the scale becomes 0.54 × 1.5625 = 0.84375.
			float scale = fit * (float) Math.pow(1.25, scaleStep);

			// The order matters: centre the bitmap on the origin, rotate it about its centre,
			// scale it, then move it to the view centre plus the offset.
			matrix.reset();
			matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
			matrix.postRotate(90 * turns);
			matrix.postScale(scale, scale);
			// keep a zoomed image on the screen while it is dragged
			float maxX = Math.max(0, (w * scale - getWidth()) / 2);
			float maxY = Math.max(0, (h * scale - getHeight()) / 2);
			// Continuing the example, the scaled width of 1687.5 against 1080 allows an offset of
			// ±303.75, so the image edges never move inside the view.
			offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
			offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
			matrix.postTranslate(getWidth() / 2f + offsetX, getHeight() / 2f + offsetY);
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}
}
