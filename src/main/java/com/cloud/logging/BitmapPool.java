/*
 * Keeps up to five RGB_565 bitmaps in a single shared pool and lends them out for drawing.
 * lendBitmap first reuses a slot that exists and is not lent, and otherwise fills the first empty
 * slot. PooledBitmap.obtainBitmap then resizes or recreates that slot's bitmap, clears it and
 * marks it lent. releaseAll only clears the lent flags, so the bitmaps stay allocated for the next
 * loan.
 */
package com.cloud.logging;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapPool {
	private static final int POOL_COUNT = 5;

	/**
	 * The {@link Bitmap.Config} used for every pooled {@link Bitmap}.
	 */
	public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;

	private static BitmapPool INSTANCE = new BitmapPool();

	private PooledBitmap[] bitmaps = new PooledBitmap[POOL_COUNT];
	/**
	 * Incremented on every lendBitmap call, including calls that end up returning null.
	 */
	private volatile long lendCount = 0;

	private BitmapPool() {
	}

	public static BitmapPool getInstance() {
		return INSTANCE;
	}

	public long getLendCount() {
		return this.lendCount;
	}

	/**
	 * Returns null when all five slots are lent or the bitmap cannot be created. Example: slot 0
	 * is lent and slot 1 is free, holding 480x800. A request for 320x480 picks slot 1, recycles
	 * its bitmap and allocates a new 320x480 one.
	 */
	public final Bitmap lendBitmap(final int width, final int height) {
		this.lendCount += 1;
		Logger.info("Lend BitMap from pool ..................................................................");
		PooledBitmap pb = null;
		boolean lend = false;
		for (int i = 0; i < BitmapPool.POOL_COUNT && lend == false; i++) {
			if (this.bitmaps[i] != null
					&& this.bitmaps[i].isLended() == false) {
				Logger.info("Lend out a initialed and notLended statedBitmap at position="
								+ i + "!");
				pb = this.bitmaps[i];
				lend = true;
			}
		}

		// Reached only when no existing slot was free. The new slot's bitmap is created at the
		// requested size, so obtainBitmap can use it without resizing.
		for (int i = 0; i < BitmapPool.POOL_COUNT && lend == false; i++) {
			if (this.bitmaps[i] == null) {
				Logger.info("Lend out a noInitial StateBitmap at position=" + i + "!");
				this.bitmaps[i] = new PooledBitmap(width, height);
				if (this.bitmaps[i] == null) {
					Logger.error("Cetate bitmap fail...");
					return null;
				}
				pb = this.bitmaps[i];
				lend = true;
			}
		}
		Bitmap retBitMap = null;
		if (pb != null){
			retBitMap = pb.obtainBitmap(width, height);
		}
		else{
			Logger.debug("CloudReader Error NULL POINT");
		}
		return retBitMap;
	}

	/**
	 * Returns the height of the first slot that is not lent and still holds an unrecycled bitmap,
	 * or 0 if there is none.
	 */
	public final int getFirstLendedHeight(){
		int lendedHeight = 0;
		int i=0;
		for (i = 0; i < POOL_COUNT; i++) {
			if (this.bitmaps[i] != null && this.bitmaps[i].isLended()==false && bitmaps[i].bitmap != null && bitmaps[i].bitmap.isRecycled()==false) {
				lendedHeight = bitmaps[i].bitmap.getHeight();
				break;
			}
		}				
		return lendedHeight;
	}
	
	/**
	 * Only resets the lent flags; no bitmap is recycled here, so its memory stays held until a
	 * later resize replaces it.
	 */
	public final void releaseAll() {
		for (int i = 0; i < POOL_COUNT; i++) {
			if (bitmaps[i] != null) {
				bitmaps[i].release();
			}
		}
	}

	private class PooledBitmap {

		private int refCount;
		private boolean lended = false;
		private Bitmap bitmap;

		/**
		 * An OutOfMemoryError leaves bitmap null, and obtainBitmap then tries to create it again.
		 */
		public PooledBitmap(final int width, final int height) {
			Logger.info("Create bitmap with width=" + width + ",height=" + height);
			try {
				this.bitmap = Bitmap.createBitmap(width, height,
						BitmapPool.DEFAULT_CONFIG);
			} catch (OutOfMemoryError e) {
				Logger.error(e);
				this.bitmap = null;
			}
		}

		public final boolean isLended() {
			return this.lended;
		}

		/**
		 * A size mismatch recycles the old bitmap before allocating, so its memory is freed first.
		 * If allocation fails, gc is requested three times and the allocation is retried once. A
		 * second failure returns null and leaves the slot not lent.
		 */
		public final Bitmap obtainBitmap(final int width, final int height) {
			if (this.bitmap != null
					&& (this.bitmap.getWidth() != width || this.bitmap
							.getHeight() != height)) {
				try {
					this.bitmap.recycle();
				} catch (Throwable t) {
					Logger.error(t);
				} finally {
					this.bitmap = null;
				}

				Logger.info("Create bitmap with width=" + width + ",height=" + height);
				try {
					this.bitmap = Bitmap.createBitmap(width, height,
							BitmapPool.DEFAULT_CONFIG);
				} catch (Throwable e) {
					System.gc();
					System.gc();
					System.gc();
					try {
						this.bitmap = Bitmap.createBitmap(width, height,
								BitmapPool.DEFAULT_CONFIG);
					} catch (Throwable ex) {
						this.bitmap = null;
						Logger.info("Bitmap lend() Out of memery");
						return this.bitmap;
					}
				}
			} else {
				if (this.bitmap == null) {
					Logger.info("Create bitmap with width=" + width + ",height=" + height);
					try {
						// recreate bitmap
						this.bitmap = Bitmap.createBitmap(width, height,
								BitmapPool.DEFAULT_CONFIG);
					} catch (Throwable e) {
						System.gc();
						System.gc();
						System.gc();
						try {
							this.bitmap = Bitmap.createBitmap(width, height,
									BitmapPool.DEFAULT_CONFIG);
						} catch (Throwable ex) {
							this.bitmap = null;
							Logger.info("Bitmap lend() Out of memery");
							return this.bitmap;
						}
					}
				}
			}
			// must invoke eraseColor() to clear
			this.bitmap.eraseColor(Color.TRANSPARENT);
			// Set only once a bitmap is in hand, so a failed loan leaves the slot available to
			// later calls.
			this.lended = true;
			return this.bitmap;
		}

		/**
		 * Clears the lent flag so that lendBitmap's first loop can hand this slot out again.
		 */
		public final void release() {
			this.lended = false;
			this.refCount = 0;

		}
	}
}
