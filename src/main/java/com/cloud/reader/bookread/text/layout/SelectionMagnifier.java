/*
 * Tracks a text selection in a reader view and shows a popup magnifier while it is made or
 * changed. Touch points go through getOffsetAt and getOffsetAtLine to become text locations, and
 * onTouchMove writes them into the NoteEdit held as the current selection by ApplicationInit.
 * drawHighlights and drawNotes then paint that range and place the two handle views.
 * startSelection must run before onActionEvent or onTouchMove can use the popup, because it is
 * what creates magnifier, popup and popupPosition. Saved notes of the host's note type limit the
 * selection: a move that would overlap or enclose one is dropped or hands that note to the host
 * instead.
 */
package com.cloud.reader.bookread.text.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.text.layout.page.HighlightProvider;
import com.cloud.reader.bookread.text.layout2.PageLayout;
import com.cloud.reader.bookread.text.readfile.TextLine;
import com.cloud.reader.common.LayoutRects;
import com.cloud.reader.favorite.note.NoteEdit;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives text selection in the reader. It tracks the start point (downX, downY) and end point
 * (endX, endY) in view pixels, draws the highlight and handle images, and shows a popup magnifier
 * with a scaled snapshot of the text near the moving side. Page turning mode 0 maps y through
 * getPageMiddleY and findPageOffset across the pages in the ring buffer; any other mode reads only
 * slot 2. Touch state is written on the UI thread; the long-press timer posts its work there.
 */
public class SelectionMagnifier {

	/**
	 * Vertical gap, in pixels, between the touch and the popup when it sits above the finger: the
	 * popup top is touchY minus the frame height minus this value.
	 */
	public static int magnifierOffsetUp = AppUtils.dpToPx(50.0F);
	/**
	 * Gap used instead when the popup would go above y 0; the popup then sits at touchY plus this
	 * value and the up-pointing frame is used.
	 */
	public static int magnifierOffsetDown = AppUtils.dpToPx(110.0F);

	/**
	 * Every page, metric and view lookup in this class goes through the host.
	 */
	private ReaderHost host;
	private ReadSettings settings;
	/**
	 * Frame image of the magnifier, taken from either the down or the up drawable depending on
	 * where the popup sits.
	 */
	private Bitmap zoomBitmap;
	/**
	 * Scaled crop of the parent view's drawing cache that the magnifier shows; release recycles
	 * it.
	 */
	private Bitmap contentBitmap;
	
	// startX 选择区域起始点x 单位 像素
	private float downX = 0;
	// endX 选择区域结束点x 单位 像素
	private float endX = 0;
	// startY 选择区域起始点y 单位 像素
	private float downY = 0;
	// endY 选择区域结束点y 单位 像素
	private float endY = 0;
	
	// -1 while the start of the selection is moved, 1 for its end
	private int handleSide = 0;
	/**
	 * Set on ACTION_DOWN by isOnStartHandle and cleared by reset; while set, the probe y is
	 * shifted down by the start handle's height.
	 */
	private boolean startHandleHeld = false;
	/**
	 * Set on ACTION_DOWN by isOnEndHandle and cleared by reset; while set, the probe y is shifted
	 * up by the end handle's height.
	 */
	private boolean endHandleHeld = false;
	/**
	 * Set when a down lands outside the current selection; callers read it back through
	 * isCancelled.
	 */
	private boolean cancelled = false;
	/**
	 * Becomes true only in the long-press runnable; setSelectionActive(false) clears it together
	 * with the popup and the current note.
	 */
	private boolean selectionActive = false;
	/**
	 * Copy of the event that started the selection; the long-press runnable reads its x and y as
	 * the end point.
	 */
	private MotionEvent lastEvent = null;
	
	private BitmapDrawable magnifierDownDrawable = null;
	private BitmapDrawable magnifierUpDrawable = null;
	private Timer longPressTimer = null;
	private PopupWindow popup;
	private MagnifierView magnifier;
	/**
	 * True when the popup sits above the finger and uses the down drawable, false when it was
	 * flipped below.
	 */
	private boolean magnifierDown = true;
	/**
	 * Set by the long-press runnable so that the next run of showMagnifierTask builds its crop
	 * around downX and downY.
	 */
	private boolean pendingShow = false;
	/**
	 * Reused for every crop scale; it is reset before each postScale so scales do not build up.
	 */
	private Matrix matrix = new Matrix();
	
	/**
	 * Callbacks into the reader view that own the page ring buffer, the text metrics and the
	 * message queue.
	 */
	public interface ReaderHost {
		RingBuffer<PageLayout> getPages();
		
		float getPageMiddleY();
		
		Paint getPaint();
		
		PageView.PageHit hitTest(float offset);
		
		int getCharSpacing();
		
		void sendMessage(int what);
		
		boolean isBusy();
		
		int getContentHeight();
		
		int getNoteType();
		
		void setLongPressing(boolean longPressing);
		
		void removeCallbacks(Runnable task);
		
		PageView.PageOffset findPageOffset(float offset, boolean b);
		
		int getCharHeight();
		
		void showOptions();
		
		void refresh();
		
		float getPageTop(int page);
		
		int getViewHeight();
		
		float getLineHeight();
		
		View getView();
		
		boolean isCompactLayout();
		
		int getViewWidth();
		
		HighlightProvider getHighlightProvider();
		
		Context getContext();
		
		int getLineSpacing();
		
		void onNoteSelected(NoteEdit note);
		
		int getPageHeight();
		
		long getFilePosition() throws IOException;
	}
	
	/**
	 * Only the settings singleton is cached; the page turning mode is read again on every call.
	 */
	public SelectionMagnifier(ReaderHost host) {
		super();
		this.host = host;
		settings = ReadSettings.getInstance();
	}
	
	public MotionEvent getLastEvent() {
		return lastEvent;
	}
	
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Does nothing when no timer is pending, so the host's long-press flag is left alone in that
	 * case.
	 */
	public void cancelLongPress() {
		if (longPressTimer != null) {
			longPressTimer.cancel();
			longPressTimer = null;
			host.setLongPressing(false);
		}
	}
	
	/**
	 * The timer field is not cleared when the timer fires, so this is true only before the first
	 * startSelection or after a cancel.
	 */
	public boolean isTimerIdle() {
		return longPressTimer == null;
	}
	
	/**
	 * Drops the popup and magnifier references without dismissing them; the next startSelection
	 * builds new ones because magnifier is null again.
	 */
	public void release() {
		if (contentBitmap != null && !contentBitmap.isRecycled()) {
			contentBitmap.recycle();
		}
		if (magnifierDownDrawable != null) {
			magnifierDownDrawable.setCallback(null);
			magnifierDownDrawable = null;
		}
		if (magnifierUpDrawable != null) {
			magnifierUpDrawable.setCallback(null);
			magnifierUpDrawable = null;
		}
		magnifier = null;
		popup = null;
		if (longPressTimer != null) {
			longPressTimer.cancel();
			longPressTimer = null;
		}
	}
	
	/**
	 * Passing true only sets the flag; passing false also removes a pending show, dismisses the
	 * popup, cancels the timer and clears the current note.
	 */
	public void setSelectionActive(boolean active) {
		selectionActive = active;
		if (!selectionActive) {
			if (popup != null) {
				host.removeCallbacks(showMagnifierTask);
				popupShown = false;
				popup.dismiss();
			}
			if (longPressTimer != null) {
				longPressTimer.cancel();
				longPressTimer = null;
			}
			clearSelection();
		}
	}
	
	/**
	 * True once showMagnifierTask has put the popup on screen; the move handlers use it to show
	 * the window again if it was hidden in the meantime.
	 */
	private boolean popupShown;
	/**
	 * Posted 200 ms after a down or a long press. It refreshes the host first so the drawing cache
	 * holds the current highlight, builds the crop if pendingShow is set, then shows the popup at
	 * the host view's left and top plus popupPosition.
	 */
	Runnable showMagnifierTask = new Runnable() {

		@Override
		public void run() {
			try {
				host.refresh();
				if (pendingShow) {
					pendingShow = false;
					try {
						zoomBitmap = getMagnifierDownDrawable().getBitmap();
						magnifier.setZoomBitmap(zoomBitmap);
						magnifierDown = true;
						// The crop follows the line of the selection start; yOfLine snaps downY to
						// the top of its text line, and the top padding turns that into
						// parent-cache coordinates.
						float yOffset = downY;
						int magnifierY = (int) yOfLine(yOffset);
						int startY = getTopPadding() + magnifierY;
						int paddingTop = 0;
						int popupY = (int) (downY - zoomBitmap.getHeight() - magnifierOffsetUp);
						// When there is no room above the finger, the popup moves below it and
						// switches to the up-pointing frame.
						if (popupY < paddingTop) {
							popupY = (int) (downY + magnifierOffsetDown);
							zoomBitmap = getMagnifierUpDrawable().getBitmap();
							magnifier.setZoomBitmap(zoomBitmap);
							magnifierDown = false;
						}
						magnifier.setMagnifierDown(magnifierDown);
						// Centres the popup horizontally on downX.
						popupPosition.set((int)downX - zoomBitmap.getWidth() / 2, popupY);
						View v = host.getView();
						((View)v.getParent()).setDrawingCacheEnabled(true);
						((View)v.getParent()).buildDrawingCache(true);
						Bitmap bitmap = ((View)v.getParent()).getDrawingCache(true);
						// If the first cache build gives no bitmap, 32-bit caching is switched off
						// and the build is tried once more.
						if (bitmap == null) {
							disable32BitDrawingCache();
							((View)v.getParent()).buildDrawingCache(true);
							bitmap = ((View)v.getParent()).getDrawingCache(true);
						}
						if (bitmap != null) {
							int charHeight = host.getCharHeight();
							int lineHeight = host.getLineSpacing();
							int charWidth = host.getCharSpacing();
							if (startY < 0) {
								startY = 0;
							}
							// The crop starts half a line spacing above the line and is one char
							// height plus two spacings tall; with char height 40 and spacing 20 it
							// is 80 px tall and starts 10 px above the line.
							startY = startY - lineHeight / 2;
							int srcHeight = charHeight + lineHeight * 2;
							// scale fits the crop height into the frame minus 25 dp, and srcWidth
							// is how much page fits across the frame minus 10 dp at that scale; a
							// 200 px frame with 25 dp = 50 px gives 150 / 80 = 1.875, and a 300 px
							// frame minus 20 px gives srcWidth 280 / 1.875 = 149.
							float scale = (float)(zoomBitmap.getHeight() - AppUtils.dpToPx(25.0F)) / (float)srcHeight;
							int srcWidth = (int)((float)(zoomBitmap.getWidth() - AppUtils.dpToPx(10.0F)) / scale);
							// Columns are treated as a fixed grid of charHeight + charWidth
							// pixels; charCount is how many fit in the crop and charPos is the
							// column under downX.
							int charCount = srcWidth / (charHeight + charWidth);
							int charPos = ((int)downX - PageView.leftMargin) / (charHeight + charWidth);
							int startX = 0;
							// The start side aims one column to the left of the touched column.
							if (handleSide == -1) {
								startX = charPos - 1;
							} else {
								startX = charPos;
							}
							// Turns the column back into pixels, then moves left by half of
							// charCount columns; column 5, cell 50, left margin 20 and charCount 3
							// give 270 - 50 = 220.
							startX = startX * (charHeight + charWidth) + PageView.leftMargin;
							startX = startX - ((charCount - 1) / 2) * (charWidth + charHeight);
							if (startX < 0) {
								startX = 0;
							}
							// In page turning mode 1 the crop is shifted right by the content
							// rect's left edge.
							if (settings.getPageTurningMode() == 1) {
								startX += LayoutRects.getContentRect().left;
							}
							// Steps left one pixel at a time until the crop's right edge is inside
							// the cache bitmap.
							if (startX + srcWidth > bitmap.getWidth()) {
								while (startX + srcWidth > bitmap.getWidth()) {
									startX -= 1;
								}
							}
							// Clamps the crop into the cache vertically, first at the bottom and
							// then at 0.
							if (startY + srcHeight > bitmap.getHeight()) {
								startY = bitmap.getHeight() - srcHeight;
							}
							if (startY < 0) {
								startY = 0;
							}
							// Cuts the crop from the cache and scales it with the matrix; the
							// magnifier receives only the scaled copy.
							contentBitmap = Bitmap.createBitmap(bitmap, startX, startY, srcWidth, srcHeight);
							matrix.reset();
							matrix.postScale(scale, scale);
							contentBitmap = Bitmap.createBitmap(contentBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
							magnifier.setContentBitmap(contentBitmap);
						}
					} catch (Exception e) {
						Logger.debug(e);
					}
				}
				// Marked as shown before the window opens, so a move that finds the window closed
				// will call this task again.
				popupShown = true;
				popup.showAtLocation(host.getView(), Gravity.NO_GRAVITY, (host.getView().getLeft() + popupPosition.x),
						(host.getView().getTop() + popupPosition.y));
			} catch (Throwable e) {
				Logger.error(e);
			}
		}
	};
	public final boolean isSelectionActive() {
		return selectionActive;
	}

	/**
	 * Always hides the handle views. The selection is cleared, options are shown and the view is
	 * refreshed only when a current note exists.
	 */
	public void dismiss(boolean showOption) {
		if (popup != null) {
			host.removeCallbacks(showMagnifierTask);
			popupShown = false;
			popup.dismiss();
		}
		if (longPressTimer != null) {
			longPressTimer.cancel();
			longPressTimer = null;
		}
		if (ApplicationInit.getCurrentBook() != null) {
			setSelectionActive(false);
			clearSelection();
			if (showOption) {
				host.showOptions();
			}
			host.refresh();
		}
		hideHandles();
	}

	/**
	 * Only a down (up == false) records the selection start; an up leaves downX and downY as they
	 * are.
	 */
	protected void recordDown(MotionEvent event, boolean up) {
		if (!up) {
			downX = event.getX();
			downY = event.getY();
		}
	}

	/**
	 * Clears both handle flags and any pending long press, but keeps the selection points.
	 */
	protected void reset() {
		startHandleHeld = false;
		endHandleHeld = false;
		cancelLongPress();
	}

	/**
	 * Looks up the location under the point and gives the host the first note of the host's note
	 * type that matches, returning true. A point matches when it is strictly inside a note, when
	 * it sits on the note's first location while no selection is current, or when the note has
	 * zero length at exactly that location. For a note spanning 10..20, location 10 matches only
	 * with no current selection.
	 */
	protected boolean selectNoteAt(final float x, final float y) {
		long selectedNoteOffset = getOffsetAt(x, x, y, y);
		if (ApplicationInit.getBookList() != null && ApplicationInit.getBookList().size() > 0) {
			for (final NoteEdit item : ApplicationInit.getBookList()) {
				if (item.getType() == host.getNoteType()) {
					if ((ApplicationInit.getCurrentBook() == null &&
							item.getBeginLocation() <= selectedNoteOffset && item.getEndLocation() > selectedNoteOffset) ||
						(item.getBeginLocation() < selectedNoteOffset && item.getEndLocation() > selectedNoteOffset) || 
							(item.getBeginLocation() == selectedNoteOffset && item.getEndLocation() == selectedNoteOffset)) {
						host.onNoteSelected(item);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Top-left corner of the popup relative to the host view's left and top; created in
	 * startSelection.
	 */
	private Point popupPosition;
	
	/**
	 * Handles down and up events for a selection that already exists. A down outside the selection
	 * clears it and returns true. A down inside it picks the moving side, builds the magnifier
	 * crop and schedules the popup. An up dismisses the popup. Touch y is clamped to the band from
	 * the top padding to the top padding plus the view height.
	 */
	protected boolean onActionEvent(MotionEvent event) {
		int action = event.getAction() & 0xff;
		float touchX = event.getX();
		float touchY = event.getY();
		
		if (touchY < getTopPadding()) {
			touchY = getTopPadding();
		}
		
		int maxHeight = host.getViewHeight();
		
		if (touchY > getTopPadding() + maxHeight) {
			touchY = getTopPadding() + maxHeight;
		}
		
		try {
		long offset = -1;
		if (action == MotionEvent.ACTION_DOWN) {
			NoteEdit item = ApplicationInit.getCurrentBook();
			if (item != null) {
				// First probe at the raw touch point, used only to judge whether the down landed
				// inside the selection.
				offset = getOffsetAtLine(touchX, touchX, touchY, touchY, false);

				startHandleHeld = isOnStartHandle(touchX, touchY);
				endHandleHeld = isOnEndHandle(touchX, touchY);

				if (!startHandleHeld && !endHandleHeld) {
					// A down outside the selection's locations, above the start line or below the
					// bottom of the end line ends the selection; the host is sent message 108 and
					// cancelled is set.
					if (offset < item.getBeginLocation() || offset > item.getEndLocation() || touchY < yOfLine(downY) || touchY > yOfLine(endY) + host.getLineHeight()) {
						setSelectionActive(false);
						clearSelection();
						host.refresh();
						cancelled = true;
						host.sendMessage(108);
						return true;
					}
				}

				// A held handle is drawn off its line, so the probe moves by the handle's height
				// to reach the text it marks: down for the start handle, up for the end handle. No
				// shift happens within one line of the top, or of the page bottom less the top
				// margin.
				float height = (host.getCharHeight() + host.getLineSpacing());
				
				if (startHandleHeld && touchY > height) {
					touchY += TextLine.getStartHandle().getHeight();
				} else {
					if (touchY < host.getPageHeight() - PageView.topMargin - height && endHandleHeld) {
						touchY -= TextLine.getEndHandle().getHeight();
					}
				}
				// Probes again with the shifted y; this location decides the moving side.
				offset = getOffsetAtLine(touchX, touchX, touchY, touchY, false);

				// A down on a saved note hands that note to the host, and a down that would
				// enclose or cross one stops here; both return true.
				if (selectNoteAt(touchX, touchY)) {
					return true;
				}
				if (isInsideNote(touchX, touchY)) {
					return true;
				}
				// Past the start with the start handle not held, the end moves if the location is
				// at or past the selection end, and otherwise the nearer edge moves, with a tie
				// going to the end. For begin 100, end 200 and location 140 the distances are 40
				// and 60, so the start moves. Every other case moves the start.
				if (offset != -1) {
					if (offset > item.getBeginLocation() && !startHandleHeld) {
						if (offset >= item.getEndLocation()) {
							handleSide = 1;
						} else if (offset > item.getBeginLocation() && offset < item.getEndLocation()) {

							long distance1 = Math.abs(offset - item.getBeginLocation());
							long distance2 = Math.abs(offset - item.getEndLocation());

							if (distance1 < distance2) {
								handleSide = -1;
							} else {
								handleSide = 1;
							}
						}
					} else {
						handleSide = -1;
					}
				}
				// When the point is inside both handles' hit boxes, the handle nearer in x wins;
				// on a tie the lower half of the view picks the start and the upper half picks the
				// end.
				if (startHandleHeld && endHandleHeld) {
					float startX = offsetToX(downX, this.downY);
					float endX = lineXOf(this.endX, this.endY);
					float disS = Math.abs(touchX - startX);
					float disE = Math.abs(touchX - endX);
					if (disS < disE) {
						handleSide = -1;
					} else if (disS > disE) {
						handleSide = 1;
					} else {
						if (touchY > maxHeight / 2) {
							handleSide = -1;
						} else {
							handleSide = 1;
						}
					}
				} else {
					if (startHandleHeld) {
						handleSide = -1;
					}
				}
			}
			// The popup follows the stored x of the moving edge; with no side chosen it stays at
			// the touch x.
			int popupX = (int) event.getX();
			switch (handleSide) {
			case -1:
				popupX = (int) downX;
				break;
			case 1:
				popupX = (int) endX;
				break;
			}
			View v = host.getView();
			// A crop is built only when the location lies strictly between the selection's edges
			// and the chosen side would not pass the other edge.
			if (offset != -1 && offset != item.getBeginLocation() && offset != item.getEndLocation()) {
				boolean showContent = !(handleSide == -1 && (offset > item.getEndLocation() || offset == item.getBeginLocation()))
						&& !(handleSide == 1 && (offset < item.getBeginLocation() || offset == item.getEndLocation()));
				if (showContent) {
					zoomBitmap = getMagnifierDownDrawable().getBitmap();
					magnifier.setZoomBitmap(zoomBitmap);
					magnifierDown = true;
					// The crop centres on the moving edge's line: downY for the start, endY
					// otherwise.
					float yOffset = endY;
					if (handleSide == -1) {
						yOffset = downY;
					}
					int magnifierY = (int) yOfLine(yOffset);
					int startY = getTopPadding() + magnifierY;
					int paddingTop = 0;
					// Placement uses the unclamped event y, so the popup stays next to the finger
					// even outside the text band.
					int popupY = (int) (event.getY() - zoomBitmap.getHeight() - magnifierOffsetUp);
					if (popupY < paddingTop) {
						popupY = (int) (event.getY() + magnifierOffsetDown);
						zoomBitmap = getMagnifierUpDrawable().getBitmap();
						magnifier.setZoomBitmap(zoomBitmap);
						magnifierDown = false;
					}
					magnifier.setMagnifierDown(magnifierDown);
					popupPosition.set(popupX - zoomBitmap.getWidth() / 2, popupY);
					((View)v.getParent()).setDrawingCacheEnabled(true);
					((View)v.getParent()).buildDrawingCache(true);
					Bitmap bitmap = ((View)v.getParent()).getDrawingCache(true);
					if (bitmap == null) {
						disable32BitDrawingCache();
						((View)v.getParent()).buildDrawingCache(true);
						bitmap = ((View)v.getParent()).getDrawingCache(true);
					}
					if (bitmap != null) {
						int charWidth = host.getCharSpacing();
						int charHeight = host.getCharHeight();
						int lineHeight = host.getLineSpacing();
						if (startY < 0) {
							startY = 0;
						}
						startY = startY - lineHeight / 2;
						int srcHeight = charHeight + lineHeight * 2;
						float scale = (float)(zoomBitmap.getHeight() - AppUtils.dpToPx(25.0F)) / (float)srcHeight;
						int srcWidth = (int)((float)(zoomBitmap.getWidth() - AppUtils.dpToPx(10.0F)) / scale);
						int charCount = srcWidth / (charHeight + charWidth);
						// Same column grid and centring as in showMagnifierTask, here aimed at
						// popupX.
						int charPos = (popupX - PageView.leftMargin) / (charHeight + charWidth);
						int startX = 0;
						if (handleSide == -1) {
							startX = charPos - 1;
						} else {
							startX = charPos;
						}
						startX = startX * (charHeight + charWidth) + PageView.leftMargin;
						startX = startX - ((charCount - 1) / 2) * (charWidth + charHeight);
						if (startX < 0) {
							startX = 0;
						}
						if (startX + srcWidth > bitmap.getWidth()) {
							while (startX + srcWidth > bitmap.getWidth()) {
								startX -= 1;
							}
						}
						if (startY + srcHeight > bitmap.getHeight()) {
							startY = bitmap.getHeight() - srcHeight;
						}
						if (startY < 0) {
							startY = 0;
						}
						contentBitmap = Bitmap.createBitmap(bitmap, startX, startY, srcWidth, srcHeight);
						matrix.reset();
						matrix.postScale(scale, scale);
						contentBitmap = Bitmap.createBitmap(contentBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
						magnifier.setContentBitmap(contentBitmap);
					}
				}
			}
		}
		// offset stays -1 unless the event was a down, so only a down reaches the delayed show and
		// restarts its 200 ms wait.
		if (offset != -1) {
			if (action == MotionEvent.ACTION_DOWN) {
				host.removeCallbacks(showMagnifierTask);
				host.getView().postDelayed(showMagnifierTask, 200);
			} else {
				if (popupShown && !popup.isShowing()) {
					showMagnifierTask.run();
				}
				popup.update((host.getView().getLeft() + popupPosition.x),
						(host.getView().getTop() + popupPosition.y), -1, -1);
			}
			// Redraws the magnifier so it shows the new crop.
			if (popup.isShowing()) {
				magnifier.invalidate();
			}
		}
		} catch (Exception e) {
			Logger.debug(e);
		}
		// An up always forgets the moving side, cancels a pending show and closes the popup.
		if (action == MotionEvent.ACTION_UP) {
			handleSide = 0;
			host.removeCallbacks(showMagnifierTask);
			popupShown = false;
			popup.dismiss();
		}
		return false;
	}
	
	/**
	 * Starts a possible selection at the touch. getOffsetAt gives the touched character and
	 * getOffsetAtLine the location one past it; when the two are equal the second probe is retried
	 * one further. The range is stored in the current note only when the start is the lower value.
	 * A 500 ms timer then turns the press into an active selection on the UI thread.
	 */
	protected void startSelection(MotionEvent event) {
		float y = event.getY();

		long offset = getOffsetAt(event.getX(), event.getX(), y, y);
		long offset2 = getOffsetAtLine(event.getX(), event.getX(), y, y, false);
		if (offset2 == offset) {
			offset2 = getOffsetAtLine(event.getX(), event.getX(), y, y, true);
		}
		// Does nothing while a selection is active or when the point is not on text.
		if (!selectionActive && offset != -1) {
			NoteEdit item = ApplicationInit.getCurrentBook();
			if (item == null) {
				item = new NoteEdit();
			}
			if (offset2 != -1 && offset != -1) {
				if (offset < offset2) {
					item.setBeginLocation(offset);
					item.setEndLocation(offset2);
				}
			}
			item.setColor(settings.getDefaultNoteColor());
			ApplicationInit.setCurrentBook(item);
			zoomBitmap = getMagnifierDownDrawable().getBitmap();
			// The magnifier, popup and popupPosition are created once and kept until release; the
			// popup is sized to the down frame.
			if (magnifier == null) {
				magnifier = new MagnifierView(host.getContext());
				magnifier.setZoomBitmap(zoomBitmap);
				popup = new PopupWindow(magnifier, zoomBitmap.getWidth(), zoomBitmap.getHeight());
				popup.setAnimationStyle(R.style.PopupAnimation);
				popupPosition = new Point(0, 0);
			}
			magnifier.setZoomBitmap(zoomBitmap);
			magnifier.setContentBitmap(null);
			magnifierDown = true;
			// Same above-or-below rule as in the other handlers, measured from the raw touch.
			int magnifierY = (int) (event.getY() - zoomBitmap.getHeight() - magnifierOffsetUp);
			if (magnifierY < 0) {
				magnifierY = (int) (event.getY() + magnifierOffsetDown);
				zoomBitmap = getMagnifierUpDrawable().getBitmap();
				magnifier.setZoomBitmap(zoomBitmap);
				magnifierDown = false;
			}
			magnifier.setMagnifierDown(magnifierDown);
			popupPosition.set((int)event.getX() - zoomBitmap.getWidth() / 2, magnifierY);
			// Kept as a copy because the framework may recycle the original event after dispatch,
			// while the runnable reads it 500 ms later.
			lastEvent = MotionEvent.obtain(event);
			// Cancels an earlier timer so only one long press can be pending at a time.
			if (longPressTimer != null) {
				longPressTimer.cancel();
			}
			longPressTimer = new Timer();
			TextLine.setPaint(host.getPaint());
			// Timer tasks run on the timer's own thread, so the work is posted to the host view
			// and runs on the UI thread.
			longPressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					host.getView().post(new Runnable() {
						@Override
						public void run() {
							int height = host.getViewHeight();
							// Ends without effect if a selection became active meanwhile or the
							// host is busy.
							if (selectionActive || host.isBusy()) {
								return;
							}
							// Takes the end point from the copied event, clamped into the text
							// band.
							endX = lastEvent.getX();
							endY = lastEvent.getY();
							if (endY < getTopPadding()) {
								endY = getTopPadding();
							}
							if (endY > getTopPadding() + height) {
								endY = getTopPadding() + height;
							}

							// A press below the middle of the view makes the start the moving
							// side; one above it makes the end the moving side.
							if (endY > height / 2) {
								handleSide = -1;
							} else {
								handleSide = 1;
							}
							host.removeCallbacks(showMagnifierTask);
							host.getView().postDelayed(showMagnifierTask, 200);
							selectionActive = true;
							host.setLongPressing(false);
							pendingShow = true;
						}
					});
				}
			}, 500);
			// The host is told a long press is in progress; the runnable or cancelLongPress clears
			// the flag.
			host.setLongPressing(true);
		}
	}
	
	public void setEndY(float endY) {
		this.endY = endY;
	}
	
	/**
	 * Handles a drag. It clamps and shifts the probe like onActionEvent, then turns the point into
	 * a location. The stored start or end point moves only if that keeps the selection ordered and
	 * clear of saved notes. The moving edge is committed into the current note, and the magnifier
	 * moves with it. Every path returns true.
	 */
	protected boolean onTouchMove(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();
		if (eventY < getTopPadding()) {
			eventY = getTopPadding();
		}
		int maxHeight = host.getViewHeight();
		if (eventY > getTopPadding() + maxHeight) {
			eventY = getTopPadding() + maxHeight;
		}
		
		float offsetY = eventY;
		if (startHandleHeld && offsetY > (host.getCharHeight() + host.getLineSpacing())) {
			offsetY += TextLine.getStartHandle().getHeight();
		} else {
			// The end-handle shift is skipped near the bottom, measured as the page height less
			// the top margin, one line height and the bottom padding.
			if (offsetY < host.getPageHeight() - PageView.topMargin - host.getLineHeight() - PageView.bottomPadding && endHandleHeld) {
				offsetY -= TextLine.getEndHandle().getHeight();
			}
		}
		
		// Over a saved note, selectNoteAt hands it to the host and nothing moves; a move that
		// would enclose or cross a note is dropped too.
		if (!selectNoteAt(eventX, offsetY) && !isInsideNote(eventX, offsetY)) {
			long offset = -1;

			// The start takes the touched character, while the end and the no-side case take the
			// location one past it.
			switch (handleSide) {
			case -1:
				offset = getOffsetAt(eventX, eventX, offsetY, offsetY);
				break;
			case 1:
				offset = getOffsetAtLine(eventX, eventX, offsetY, offsetY, false);
				break;
			default:
				offset = getOffsetAtLine(eventX, eventX, offsetY, offsetY, false);
			}

			// The moving edge alone is tested: a start inside [begin, end) or an end inside
			// (begin, end] of a saved note stops the move.
			boolean intersect = overlapsNoteAt(offset, handleSide);
			
			if (!intersect) {
				// Local name aside, this holds the character spacing; mode 1 positions are shifted
				// by the content rect's left edge minus this spacing.
				int leftMargin = host.getCharSpacing();
				NoteEdit item = ApplicationInit.getCurrentBook();
				if (item != null) {
					if (offset != -1) {
					// Start side, before the selection end: downX and downY move unless the new
					// start lands on the end's x and line. The start also stays when both probes
					// agree on one location for this point.
					if (offset < item.getEndLocation() && handleSide == -1 && offset != item.getBeginLocation() && offset != item.getEndLocation()) {
						boolean sameLine = false;
						if (settings.getPageTurningMode() == 0) {
							sameLine = lineXOf(endX, endY) == offsetToX(eventX, offsetY) && yOfLine(offsetY) == yOfLine(endY);
						} else {
							sameLine = lineXOf(endX, endY) + LayoutRects.getContentRect().left - leftMargin == offsetToX(eventX, offsetY) + LayoutRects.getContentRect().left - leftMargin && yOfLine(offsetY) == yOfLine(endY);
						}
						if (offset == getOffsetAtLine(eventX, eventX, offsetY, offsetY, false)) {
							sameLine = true;
						}
						if (!sameLine) {
							downX = eventX;
							downY = offsetY;
						}
					} else {
						// End side, after the selection start: endX and endY move unless the new
						// end lands on the start's x and line, or on a line above the start's
						// line.
						if (offset > item.getBeginLocation() && handleSide == 1 && offset != item.getBeginLocation() && offset != item.getEndLocation()) {
							boolean sameLine = false;
							if (settings.getPageTurningMode() == 0) {
								float xOff = lineXOf(eventX, offsetY);
								float x0 = offsetToX(downX, downY);
								float y0 = yOfLine(downY);
								float y = yOfLine(offsetY);
								
								if (xOff == x0 && y == y0) {
									sameLine = true;
								}
								
								if (y < y0) {
									sameLine = true;
								}
							} else {
								float xOff = lineXOf(eventX, offsetY) + LayoutRects.getContentRect().left - leftMargin;
								float x0 = offsetToX(downX, downY) + LayoutRects.getContentRect().left - leftMargin;
								float y0 = yOfLine(downY);
								float y = yOfLine(offsetY);
								
								if (xOff == x0 && y == y0) {
									sameLine = true;
								}
								
								if (y < y0) {
									sameLine = true;
								}
							}
							if (!sameLine) {
								endX = eventX;
								endY = offsetY;
							}
						} else {
							// With no side chosen, the nearer edge moves, and only if the start
							// stays before the end. For begin 100, end 200 and location 130, the
							// start moves when the point is above endY or on the same y left of
							// endX.
							if (offset > item.getBeginLocation() && offset < item.getEndLocation()) {
								switch (handleSide) {
								case -1:
									if (offset < item.getEndLocation() && offset != item.getEndLocation()) {
										boolean sameLine = false;
										if (settings.getPageTurningMode() == 0) {
											if (lineXOf(endX, endY) == offsetToX(eventX, offsetY) && yOfLine(offsetY) == yOfLine(endY)) {
												sameLine = true;
											}
										} else {
											if (lineXOf(endX, endY) + LayoutRects.getContentRect().left - leftMargin == offsetToX(eventX, offsetY) + LayoutRects.getContentRect().left - leftMargin && yOfLine(offsetY) == yOfLine(endY)) {
												sameLine = true;
											}
										}
										if (!sameLine) {
											downX = eventX;
											downY = offsetY;
										}
									}
									break;
								case 1:
									if (offset > item.getBeginLocation() && offset != item.getBeginLocation()) {
										endX = eventX;
										endY = offsetY;
									}
									break;
								default: {
									long startDistance = Math.abs(offset - item.getBeginLocation());
									long endDistance = Math.abs(offset - item.getEndLocation());
									if (startDistance < endDistance) {
										if (offsetY < this.endY || (offsetY == this.endY && eventX < this.endX)) {
											this.downX = eventX;
											this.downY = offsetY;
										}
									} else {
										if (offsetY > this.downY || (offsetY == this.downY && eventX > this.downX)) {
											this.endX = eventX;
											this.endY = offsetY;
										}
									}
									break;
								}
								}
							} else {
								// A location equal to the selection end is still allowed to move
								// the start, unless it lands on the end's position or below the
								// end's line. Any other side moves the end, unless it lands on the
								// start's position or above the start's line.
								if (offset == item.getEndLocation()) {
									if (handleSide == -1) {
										boolean sameLine = false;
										if (settings.getPageTurningMode() == 0) {
											float xOff = lineXOf(endX, endY);
											float offX = offsetToX(eventX, offsetY);
											float endYOff = yOfLine(endY);
											float offY = yOfLine(offsetY);
											if (xOff == offX && offY == endYOff) {
												sameLine = true;
											}
											if (offY > endYOff) {
												sameLine = true;
											}
										} else {
											float xOff = lineXOf(endX, endY) + LayoutRects.getContentRect().left - leftMargin;
											float offX = offsetToX(eventX, offsetY) + LayoutRects.getContentRect().left - leftMargin;
											
											float endYOff = yOfLine(endY);
											float offY = yOfLine(offsetY);
											if (xOff == offX && offY == endYOff) {
												sameLine = true;
											}
											if (offY > endYOff) {
												sameLine = true;
											}
										}
										if (!sameLine) {
											downX = eventX;
											downY = offsetY;
										}
									} else {
										boolean sameLine = false;
										if (settings.getPageTurningMode() == 0) {
											float xOff = lineXOf(eventX, offsetY);
											float offX = offsetToX(downX, downY);
											float endYOff = yOfLine(downY);
											float offY = yOfLine(offsetY);
											if (xOff == offX && offY == endYOff) {
												sameLine = true;
											}
											if (offY < endYOff) {
												sameLine = true;
											}
										} else {
											float xOff = lineXOf(eventX, offsetY) + LayoutRects.getContentRect().left - leftMargin;
											float offX = offsetToX(downX, downY) + LayoutRects.getContentRect().left - leftMargin;
											
											float endYOff = yOfLine(downY);
											float offY = yOfLine(offsetY);
											if (xOff == offX && offY == endYOff) {
												sameLine = true;
											}
											if (offY < endYOff) {
												sameLine = true;
											}
										}
										if (!sameLine) {
											endX = eventX;
											endY = offsetY;
										}
									}
								}
							}
						}
					}
					}
					
				} else {
					// Without a current note, a fresh one is used and only the end point follows
					// the finger; the note is stored only if the commit below runs.
					item = new NoteEdit();
					endX = eventX;
					endY = offsetY;
				}
				// The popup is centred on the moving edge: the start character's x for the start,
				// and for the end the end x capped at the right edge of the text area.
				int popupX = (int) event.getX();
				switch (handleSide) {
				case -1:
					if (host.isCompactLayout()) {
						popupX = (int) offsetToX(downX, downY);
						if (settings.getPageTurningMode() == 1) {
							popupX += LayoutRects.getContentRect().left - leftMargin;
						}
					} else {
						popupX = (int) offsetToX(downX, downY);
						if (settings.getPageTurningMode() == 1) {
							popupX += LayoutRects.getContentRect().left - leftMargin;
						}
					}
					break;
				case 1:
					popupX = host.getViewWidth() + LayoutRects.getContentRect().left - leftMargin - PageView.rightMargin;
					if (host.isCompactLayout()) {
						int xOff = (int) lineXOf(endX, endY);
						if (settings.getPageTurningMode() == 1) {
							xOff += LayoutRects.getContentRect().left - leftMargin;
						}
						if (xOff <= popupX) {
							popupX = xOff;
						}
					} else {
						int xOff = (int) lineXOf(endX, endY);
						if (settings.getPageTurningMode() == 1) {
							xOff += LayoutRects.getContentRect().left - leftMargin;
						}
						if (xOff <= popupX) {
							popupX = xOff;
						}
					}
					break;
				}
				
				if (offset != -1) {
						// When the move would put the start past the end, or the end before the
						// start, no range is committed; the popup keeps its x and only its y
						// follows the finger.
						boolean updateContent = true;
						if (handleSide == -1 && (offset > item.getEndLocation() || offset == item.getBeginLocation())) {
							updateContent = false;
						}
						if (handleSide == 1 && (offset < item.getBeginLocation() || offset == item.getEndLocation())) {
							updateContent = false;
						}
						
						try {
							zoomBitmap = getMagnifierDownDrawable().getBitmap();
							magnifier.setZoomBitmap(zoomBitmap);
							magnifierDown = true;
							float yOffset = endY;
							if (handleSide == -1) {
								yOffset = downY;
							}
							int magnifierY = (int) yOfLine(yOffset);
							int startY = getTopPadding() + magnifierY;
							int paddingTop = 0;
							int popupY = (int) (event.getY() - zoomBitmap.getHeight() - magnifierOffsetUp);
							if (popupY < paddingTop) {
								popupY = (int) (event.getY() + magnifierOffsetDown);
								zoomBitmap = getMagnifierUpDrawable().getBitmap();
								magnifier.setZoomBitmap(zoomBitmap);
								magnifierDown = false;
							}
							magnifier.setMagnifierDown(magnifierDown);
							if (updateContent) {
								popupPosition.set(popupX - zoomBitmap.getWidth() / 2, popupY);
							} else {
								popupPosition.set(popupPosition.x, popupY);
							}
							if (updateContent) {
								// The range is rebuilt from both stored points: the start through
								// getOffsetAt and the end through getOffsetAtLine, retried one
								// location further when both probes agree and the retry finds a
								// location.
								long offset1 = getOffsetAt(downX, endX, downY, endY);
								long offset2 = getOffsetAtLine(downX, endX, downY, endY, false);
								if (offset1 == offset2) {
									long offset3 = getOffsetAtLine(downX, endX, downY, endY, true);
									if (offset3 != -1) {
										offset2 = offset3;
									}
								}
								// A range overlapping a saved note is not committed; the method
								// returns before the note or the magnifier changes.
								boolean intersect1 = overlapsNoteRange(offset1, offset2);
								if (intersect1) {
									return true;
								}
								// Only the moving edge is written, and only if it stays on its
								// side of the other edge.
								if (handleSide == -1 && offset1 != -1 && offset1 < item.getEndLocation()) {
									item.setBeginLocation(offset1);
								}
								if (handleSide == 1 && offset2 != -1 && offset2 > item.getBeginLocation()) {
									item.setEndLocation(offset2);
								}
								item.setColor(settings.getDefaultNoteColor());
								ApplicationInit.setCurrentBook(item);
								// The refresh runs before the cache is read so that the crop
								// already shows the new highlight.
								host.refresh();
								View v1 = host.getView();
								((View)v1.getParent()).setDrawingCacheEnabled(true);
								((View)v1.getParent()).buildDrawingCache(true);
								Bitmap bitmap = ((View)v1.getParent()).getDrawingCache(true);
								if (bitmap == null) {
									disable32BitDrawingCache();
									((View)v1.getParent()).buildDrawingCache(true);
									bitmap = ((View)v1.getParent()).getDrawingCache(true);
								}
								if (bitmap != null) {
									int charHeight = host.getCharHeight();
									int lineHeight = host.getLineSpacing();
									if (startY < 0) {
										startY = 0;
									}
									startY = startY - lineHeight / 2;
									int srcHeight = charHeight + lineHeight * 2;
									float scale = (float)(zoomBitmap.getHeight() - AppUtils.dpToPx(25.0F)) / (float)srcHeight;
									int srcWidth = (int)((float)(zoomBitmap.getWidth() - AppUtils.dpToPx(10.0F)) / scale);
									// Here the column width is charHeight plus the spacing held in
									// leftMargin.
									int charCount = srcWidth / (charHeight + leftMargin);
									int charPos = (popupX - PageView.leftMargin) / (charHeight + leftMargin);
									int startX = 0;
									if (handleSide == -1) {
										startX = charPos - 1;
									} else {
										startX = charPos;
									}
									startX = startX * (charHeight + leftMargin) + PageView.leftMargin;
									startX = startX - ((charCount - 1) / 2) * (leftMargin + charHeight);
									if (startX < 0) {
										startX = 0;
									}
									if (settings.getPageTurningMode() == 1) {
										startX += LayoutRects.getContentRect().left;
									}
									if (startX + srcWidth > bitmap.getWidth()) {
										while (startX + srcWidth > bitmap.getWidth()) {
											startX -= 1;
										}
									}
									if (startY + srcHeight > bitmap.getHeight()) {
										startY = bitmap.getHeight() - srcHeight;
									}
									if (startY < 0) {
										startY = 0;
									}
									contentBitmap = Bitmap.createBitmap(bitmap, startX, startY, srcWidth, srcHeight);
									matrix.reset();
									matrix.postScale(scale, scale);
									contentBitmap = Bitmap.createBitmap(contentBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
									magnifier.setContentBitmap(contentBitmap);
								}
							}
							// Opens the popup again if it had been shown and was closed in the
							// meantime.
							if (popupShown && !popup.isShowing()) {
								showMagnifierTask.run();
							}
							popup.update((host.getView().getLeft() + popupPosition.x),
									(host.getView().getTop() + popupPosition.y), -1, -1);
							if (popup.isShowing()) {
								magnifier.invalidate();
							}
							return true;
						} catch (Exception e) {
							Logger.debug(e);
						}
				}
			}
		}
		return true;
	}
	
	/**
	 * Paints the live selection one text line at a time, from the start line down to the end line,
	 * and collects each painted rectangle. The first row starts at the start character and every
	 * later row starts at its line's x. The last row stops at the end x. Rows hit as links are
	 * skipped and use their own height as the step. The rectangles then place the handle views.
	 */
	protected void drawHighlights(Canvas canvas) {
		// Start x comes from offsetToX and end x from lineXOf; both y values are snapped to line
		// tops.
		float startX = offsetToX(downX, downY);
		float startY = yOfLine(downY);
		float endX = lineXOf(this.endX, this.endY);
		float endY = yOfLine(this.endY);
		Paint p = new Paint();
		p.setColor(ApplicationInit.getNoteColors()[settings.getDefaultNoteColor()]);
		p.setAlpha(150);
		Paint.FontMetrics fm = host.getPaint().getFontMetrics();
		// ty centres the glyph box inside the font-metric box; a metric height of 48 with char
		// height 40 gives 4.
		float ty = (fm.bottom - fm.top - host.getCharHeight()) / 2.0F;
		// rectHeight, the rectangle height, is the char height plus half a line spacing, using integer
		// division.
		float rectHeight = host.getCharHeight() + host.getLineSpacing() / 2;
		float width = host.getViewWidth() - PageView.rightMargin;
		ArrayList<RectF> regions = new ArrayList<RectF>();
		PageView.PageHit hit = null;
		for (float y = startY; y <= endY; y += hit != null && hit.isLink ? hit.offset
				: host.getLineHeight()) {
			// Every helper takes view y, so the top padding is added back to the line-relative y.
			float lineWidth = getCharWidthAt(y + getTopPadding());
			boolean blank = isBlankAt(y + getTopPadding());
			float ny = y + getTopPadding();
			float pageMiddleY = host.getPageMiddleY();
			float middleY = 0;
			if (pageMiddleY <= 0) {
				middleY = pageMiddleY - yOfLine(ny);
			} else {
				middleY = yOfLine(ny) + pageMiddleY;
			}

			float xOfLine = 0;
			if (y > startY) {
				xOfLine = getCharXAt(y + getTopPadding());
			}
			float right = 0;
			// A measured line ends one char height after its width; an unmeasured line runs to the
			// view width less the spacing and the right margin.
			if (lineWidth > 0) {
				right = lineWidth + host.getCharHeight();
			} else {
				right = host.getViewWidth() - host.getCharSpacing() - PageView.rightMargin;
			}

			float endNy = 0;
			// On a blank line the last-row test looks one paragraph gap further down.
			if (blank) {
				endNy = y + settings.getParagraphDistancePx();
			} else {
				endNy = y;
			}
			// The row that reaches the end line stops at the selection's end x.
			if (endNy + host.getLineHeight() > endY) {
				right = endX;
			}

			int viewWidth = host.getViewWidth();
			int maxHeight = host.getViewHeight();
			// A row that ends one spacing short of the right margin is extended to the margin.
			if (host.getCharSpacing() + right == viewWidth - PageView.rightMargin) {
				right = viewWidth - PageView.rightMargin;
			}
			
			float endYOffset = y + getTopPadding();
			// The hit test is made at the page middle less this row's y; on a link row the
			// rectangle height and the loop step both come from hit.offset.
			hit = host.hitTest(pageMiddleY - endYOffset);
			float end0 = endYOffset + (hit != null && hit.isLink ? hit.offset : rectHeight);
			// Clamps the row into the view band from the top padding to the top padding plus the
			// view height.
			if (endYOffset < getTopPadding()) {
				endYOffset = getTopPadding();
			}
			if (end0 > getTopPadding() + maxHeight) {
				end0 = getTopPadding() + maxHeight;
			}
			RectF findByCoord = null;
			// Link rows and rows wholly outside the band are neither painted nor collected.
			if (hit != null && hit.isLink || !(end0 >= getTopPadding()) || !(endYOffset <= maxHeight + getTopPadding())) {
				findByCoord = null;
			} else if (xOfLine > 0) {
				findByCoord = new RectF(xOfLine, endYOffset + ty, right,
						end0 + ty);
				canvas.drawRect(xOfLine, endYOffset + ty, right,
						end0 + ty, p);
			} else {
				findByCoord = new RectF(startX, endYOffset + ty, right,
						end0 + ty);
				canvas.drawRect(startX, endYOffset + ty, right,
						end0 + ty, p);
			}

			if (findByCoord != null) {
				regions.add(findByCoord);
			}
			// Rows after the first start from the left margin less one spacing, whenever that
			// stays positive.
			startX = PageView.leftMargin;
			if (startX > host.getCharSpacing()) {
				startX -= host.getCharSpacing();
			}
			// Blank and link rows add a paragraph gap on top of the normal step.
			if (blank || hit != null && hit.isLink) {
				y += settings.getParagraphDistancePx();
			}
		}
		if (regions != null && regions.size() > 0) {
			drawHandles(regions, canvas);
		}
	}
	
	/**
	 * Paints a saved or current note on page slot 2 using regions from the highlight provider. The
	 * regions are moved in place by the content rect's left and top before filling, so the handle
	 * views are placed in view coordinates.
	 */
	protected void drawNotes(Canvas canvas, int selectedNoteStartPage) {
		ArrayList<RectF> regions = host.getHighlightProvider().getRegions(host.getPages().getAt(2), ApplicationInit.getCurrentBook(), selectedNoteStartPage);
		if (regions == null || regions.size() == 0) {
			return;
		}
		Paint highlightShader = new Paint();
		highlightShader.setColor(ApplicationInit.getNoteColors()[settings.getDefaultNoteColor()]);
		Rect rts = LayoutRects.getContentRect();
		int rx = rts.left;
		int ry = rts.top;
		for (RectF r : regions) {
			r.left += rx;
			r.right += rx;
			r.top += ry;
			r.bottom += ry;
			canvas.drawRect(r, highlightShader);
		}
		drawHandles(regions, canvas);
	}
	
	/**
	 * Maps a point to the x of its text line through layout.getLineY. Mode 0 turns y into a page
	 * position through the page middle, falling back to the previous page when the found one has
	 * no paragraphs. Mode 1 reads page slot 2 with the padding removed. The paragraph index is
	 * clamped, and the x passes through unchanged when no page is found.
	 */
	protected float offsetToX(float x, float y) {
		RingBuffer<PageLayout> pages = host.getPages();
		float eight = x;
		if (pages != null) {
			if (settings.getPageTurningMode() == 0) {
				float pageMiddleY = host.getPageMiddleY();
				float yy = 0;
				if (pageMiddleY <= 0) {
					yy = pageMiddleY - yOfLine(y);
				} else {
					yy = pageMiddleY + yOfLine(y);
				}
				PageView.PageOffset pageOffset = host.findPageOffset(yy, false);
				PageLayout layout = pages.getLogical(pageOffset.page);
				if (pageOffset.page <= pages.size() && layout != null) {
					if (layout.getParagraphs().size() == 0 && pageOffset.page != 0) {
						layout = pages.getLogical(pageOffset.page - 1);
					}
					PageLayout.Position pos = layout.findParaInfo(
							pageOffset.yOffset, settings.getParagraphDistancePx(), host.getLineHeight());
					int index = pos.paragraphIndex;
					if (index < 0) {
						index = 0;
					}
					if (index >= layout.getParagraphs().size()) {
						index = layout.getParagraphs().size() - 1;
					}
					TextLine line = layout.getParagraphs().get(index);
					int charPos = line.getLineStart(pos.lineIndex);
					eight = layout.getLineY(index, charPos, x);
				}
			} else {
				float yOff = y - getTopPadding();
				PageLayout layout = pages.getAt(2);
				PageLayout.Position pos = layout.findParaInfo(
						yOff, settings.getParagraphDistancePx(), host.getLineHeight());
				int index = pos.paragraphIndex;
				if (index < 0) {
					index = 0;
				}
				if (index >= layout.getParagraphs().size()) {
					index = layout.getParagraphs().size() - 1;
				}
				TextLine line = layout.getParagraphs().get(index);
				int charPos = line.getLineStart(pos.lineIndex);
				eight = layout.getLineY(index, charPos, x);
			}
		}
		return eight;
	}
	
	/**
	 * Places the note_begin and note_end image views: the begin view 25 dp above the first
	 * rectangle's top and centred on its left edge, the end view 25 dp below the last rectangle's
	 * top and centred on its right edge. The host context must be a TextViewerActivity and the
	 * views' layout params FrameLayout params, as the casts require.
	 */
	private void drawHandles(ArrayList<RectF> highlightRegions, Canvas canvas) {
		if (canvas == null || highlightRegions == null ||
				highlightRegions.size() == 0) {
			return;
		}
		ImageView beginImage = (ImageView) ((TextViewerActivity)host.getContext()).findViewById(R.id.note_begin);
		ImageView endImage = (ImageView) ((TextViewerActivity)host.getContext()).findViewById(R.id.note_end);
		
		int startX = (int) (highlightRegions.get(0).height()
				+ AppUtils.dpToPx(25.0F));
		if (beginImage != null) {
			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) beginImage.getLayoutParams();
			params.topMargin = (int) highlightRegions.get(0).top
					- AppUtils.dpToPx(25.0F);
			params.leftMargin = (int) highlightRegions.get(0).left
					- beginImage.getWidth() / 2;
			beginImage.setLayoutParams(params);
			beginImage.setVisibility(View.VISIBLE);
			beginImage.bringToFront();
		}
		if (endImage != null) {
			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) endImage.getLayoutParams();
			params.topMargin = (int) highlightRegions
					.get(highlightRegions.size() - 1).top
					+ AppUtils.dpToPx(25.0F);
			params.leftMargin = (int) highlightRegions
					.get(highlightRegions.size() - 1).right
					- endImage.getWidth() / 2;
			endImage.setLayoutParams(params);
			endImage.setVisibility(View.VISIBLE);
			endImage.bringToFront();
		}
	}
	
	/**
	 * Works like offsetToX but asks layout.getLineOffset with the char height; in mode 0 the
	 * paragraph index is used without clamping.
	 */
	private float lineXOf(float x0, float y) {
		RingBuffer<PageLayout> views = host.getPages();
		float xOff = x0;
		if (views != null) {
			if (settings.getPageTurningMode() == 0) {
				float pageMiddleY = host.getPageMiddleY();
				float yy = 0;
				
				if (pageMiddleY <= 0) {
					yy = pageMiddleY - yOfLine(y);
				} else {
					yy = pageMiddleY + yOfLine(y);
				}
				PageView.PageOffset pageOffset = host.findPageOffset(yy, false);
				PageLayout layout = views.getLogical(pageOffset.page);
				if (pageOffset.page <= views.size() && layout != null) {
					if (layout.getParagraphs().size() == 0 && pageOffset.page != 0) {
						layout = views.getLogical(pageOffset.page - 1);
					}
					PageLayout.Position pos = layout.findParaInfo(
							pageOffset.yOffset, settings.getParagraphDistancePx(),
							host.getLineHeight());
					int charPos = layout.getParagraphs().get(pos.paragraphIndex)
							.getLineStart(pos.lineIndex);
					xOff = layout.getLineOffset(pos.paragraphIndex, charPos, x0,
							host.getCharHeight());
				}
			} else {
				float yOffset = y - getTopPadding();
				PageLayout layout = views.getAt(2);
				PageLayout.Position pos = layout.findParaInfo(
						yOffset, settings.getParagraphDistancePx(), host.getLineHeight());
				int index = pos.paragraphIndex;
				if (index < 0) {
					index = 0;
				}
				if (index >= layout.getParagraphs().size()) {
					index = layout.getParagraphs().size() - 1;
				}
				int charPos = layout.getParagraphs().get(index).getLineStart(pos.lineIndex);
				xOff = layout.getLineOffset(index, charPos, x0,
						host.getCharHeight());
			}
		}
		return xOff;
	}
	
	/**
	 * Whether the point lies on the start handle of the selection.
	 */
	private boolean isOnStartHandle(float x, float y) {
		// The hit box spans from 25 dp left of the start x to the right edge of the handle, plus
		// 25 dp more outside compact layout. Vertically it runs from the handle height plus 25 dp
		// above the start line's top to 25 dp below it. In mode 1 the x is shifted by the content
		// rect's left less the spacing.
		if (TextLine.getStartHandle() != null) {
			if (host.isCompactLayout()) {
				float rectStartX = offsetToX(this.downX, this.downY);
				float rectStartY = (settings.getPageTurningMode() == 1 ? 
						rectStartX + LayoutRects.getContentRect().left - host.getCharSpacing() : rectStartX)
						- AppUtils.dipToPx(25.0F);
				float rectStartRight = rectStartY+TextLine.getStartHandle().getWidth()
						+ AppUtils.dipToPx(25.0F);
				float rectStartBottom = yOfLine(this.downY)-TextLine.getStartHandle().getHeight()
						+ TextLine.getStartHandle().getHeight() + AppUtils.dipToPx(25.0F);
				float rectStartTop = yOfLine(this.downY)-TextLine.getStartHandle().getHeight() - AppUtils.dipToPx(25.0F);

				RectF rect = new RectF(rectStartY, rectStartTop, rectStartRight, rectStartBottom);
				if (rect.contains(x, y)) {
					return true;
				}
			} else {
				float startX = offsetToX(this.downX, this.downY);
				if (settings.getPageTurningMode() == 1) {
					startX = startX + LayoutRects.getContentRect().left - host.getCharSpacing();
				}
				float left = startX + TextLine.getStartHandle().getWidth()
						+ AppUtils.dipToPx(25.0F);
				float right = startX - AppUtils.dipToPx(25.0F);
				float bottom = yOfLine(this.downY)-TextLine.getStartHandle().getHeight()
						+ TextLine.getStartHandle().getHeight() + AppUtils.dipToPx(25.0F);
				float top = yOfLine(this.downY)-TextLine.getStartHandle().getHeight() - AppUtils.dipToPx(25.0F);

				RectF rect = new RectF(right, top, left, bottom);
				if (rect.contains(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isOnEndHandle(float x, float y) {
		// The hit box lies below the end line's top, from 25 dp above it to the start handle's
		// height plus 25 dp below. It reaches from 25 dp left of the end x to the end handle's
		// height plus 25 dp right of it in compact layout, or the start handle's width plus 25 dp
		// otherwise.
		if (TextLine.getEndHandle() != null) {
			if (host.isCompactLayout()) {
				float rectEndLeft = lineXOf(this.endX, this.endY);
				if (settings.getPageTurningMode() == 1) {
					rectEndLeft = rectEndLeft + LayoutRects.getContentRect().left - host.getCharSpacing();
				}
				float rectEndWidth = rectEndLeft + TextLine.getEndHandle().getHeight()
						+ AppUtils.dipToPx(25.0F);
				float rectEndHeight = rectEndLeft - AppUtils.dipToPx(25.0F);
				float rectEndY = yOfLine(this.endY) + getTopPadding();
				float rectEndX = rectEndY + TextLine.getStartHandle().getHeight()
						+ AppUtils.dipToPx(25.0F);
				float rectEndTop = rectEndY - AppUtils.dipToPx(25.0F);
				
				RectF rect = new RectF(rectEndHeight, rectEndTop, rectEndWidth, rectEndX);
				if (rect.contains(x, y)) {
					return true;
				}
			} else {
				float endX = lineXOf(this.endX, this.endY);
				if (settings.getPageTurningMode() == 1) {
					endX = endX + LayoutRects.getContentRect().left - host.getCharSpacing();
				}

				float left = endX + TextLine.getStartHandle().getWidth()
						+ AppUtils.dipToPx(25.0F);
				float right = endX - AppUtils.dipToPx(25.0F);
				float endY = yOfLine(this.endY) + getTopPadding();
				float bottom = endY + TextLine.getStartHandle().getHeight()
						+ AppUtils.dipToPx(25.0F);
				float top = endY - AppUtils.dipToPx(25.0F);

				RectF rect = new RectF(right, top, left, bottom);
				if (rect.contains(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	public float getEndY() {
		return endY;
	}

	/**
	 * Returns the selection start's y, which is stored in downY.
	 */
	public float getStartY() {
		return downY;
	}

	/**
	 * Snaps a view y to the top of the text line it falls on. It returns 0 when the hit test finds
	 * nothing, a link, or no usable page. If the line's bottom would pass the content height, the
	 * probe moves up one pixel at a time until the line fits. In mode 0 that is done by calling
	 * itself; in mode 1 the search is repeated on page slot 2, adding the first line's top when it
	 * is larger than the char height.
	 */
	public float yOfLine(float offset) {
		float eight = 0;
		PageView.PageHit hit = null;
		if (settings.getPageTurningMode() == 0) {
			float pageMiddle = host.getPageMiddleY() - offset;
			hit = host.hitTest(pageMiddle);
		} else {
			hit = host.hitTest(offset);
		}
		if (hit != null && !hit.isLink) {
			float yOff = offset - getTopPadding();
			// A point below the content is moved half a line above its bottom; content height 1000
			// with line height 40 gives 980.
			if (yOff > host.getContentHeight()) {
				yOff = host.getContentHeight() - host.getLineHeight() / 2.0F;
			}
			RingBuffer<PageLayout> views = host.getPages();
			int maxHeight = host.getContentHeight();
			int charHeight = host.getCharHeight();
			int lineHeight = host.getLineSpacing();
			if (settings.getPageTurningMode() == 0) {
				PageView.PageOffset pageOffset = host.findPageOffset(host.getPageMiddleY() - yOff, false);
				int pageIndex = pageOffset.page;
				if (pageIndex < 0 || pageIndex >= views.size() ||
						views.getLogical(pageIndex) == null) {
					return 0;
				}
				if (views.getLogical(pageIndex).getParagraphs().size() == 0) {
					return 0;
				}
				PageLayout.Position pos = views.getLogical(pageIndex)
						.findParaInfo(pageOffset.yOffset,
								settings.getParagraphDistancePx(), host.getLineHeight());
				// In mode 0 the result is the page middle plus the page's top plus the line's y
				// inside the page.
				eight = host.getPageMiddleY() + host.getPageTop(pageIndex) + pos.y;
				while (eight + charHeight > maxHeight) {
					yOff -= 1;
					if (yOff < 0) {
						eight = 0;
						continue;
					}
					eight = yOfLine(yOff);
				}
			} else {
				PageLayout layout = views.getAt(2);
				// When page slot 2 runs past the content height, the probe is held to the last
				// line's top plus one spacing.
				if (layout.getLastLineY() > maxHeight) {
					if (yOff > layout.getLastLineY() - charHeight + lineHeight) {
						yOff = layout.getLastLineY() - charHeight + lineHeight;
					}
				}
				PageLayout.Position pos = layout.findParaInfo(
						yOff, settings.getParagraphDistancePx(),
						charHeight + lineHeight);
				eight = pos.y;
				while (eight + charHeight > maxHeight) {
					yOff -= 1;
					pos = layout.findParaInfo(
							yOff, settings.getParagraphDistancePx(),
							charHeight + lineHeight);
					if (layout.getFirstLineTop() > charHeight) {
						eight = layout.getFirstLineTop() + pos.y;
					} else {
						eight = pos.y;
					}
				}
			}
		}
		return eight;
	}

	/**
	 * Returns the location one character past the point, or two past it when lastItem is set, so
	 * it can serve as an exclusive end. Mode 1 goes to findOffsetAtLine. Mode 0 returns -1 with no
	 * pages and steps back one page when the found page has no paragraphs.
	 */
	public long getOffsetAtLine(float x0, float x1, float y0, float y1, boolean lastItem) {
		if (settings.getPageTurningMode() == 1) {
			return findOffsetAtLine(x0, x1, y0 - getTopPadding(), y1 - getTopPadding(), lastItem);
		}
		RingBuffer<PageLayout> pages = host.getPages();
		if (pages == null || pages.size() == 0) {
			return -1;
		}
		float yOffset = y1 - getTopPadding();
		if (yOffset > host.getContentHeight()) {
			yOffset = host.getContentHeight() - host.getLineHeight() / 2.0F;
		}
		PageView.PageOffset pageOffset = host.findPageOffset(host.getPageMiddleY() - yOffset, true);
		int pageIndex = pageOffset.page;
		if (pages.getLogical(pageIndex).getParagraphs().size() == 0) {
			pageIndex -= 1;
		}
		PageLayout.Position pos = pages.getLogical(pageIndex).findParaInfo(
				pageOffset.yOffset, settings.getParagraphDistancePx(), host.getLineHeight());
		int pl = pos.paragraphIndex;
		int pp = pages.getLogical(pageIndex).getParagraphs().get(pos.paragraphIndex)
				.getLineStart(pos.lineIndex);
		int offset = pages.getLogical(pageIndex).getCharOffset(pl, pp, x1);
		offset++;
		if (lastItem) {
			offset++;
		}
		// getLineId with true may give a value below -1; if its size is within 4 of the host's
		// file position, that position is returned instead, so -1203 with position 1200 yields
		// 1200. Otherwise the negative value is returned as it is.
		long relPos = pages.getLogical(pageIndex).getLineId(pl, offset, true);
		if (relPos < -1) {
			try {
			long pos1 = host.getFilePosition();
			if (pos1 > 0 && Math.abs(Math.abs(relPos) - pos1) <= 4) {
				return pos1;
			}
			} catch (Exception e) {
				Logger.debug(e);
			}
		}
		return relPos;
	}

	/**
	 * Page slot 2 version for mode 1; it returns -1 with no pages or layout, or for a point below
	 * the last line.
	 */
	public long findOffsetAtLine(float x0, float x1, float y0, float y1, boolean lastItem) {
		RingBuffer<PageLayout> pages = host.getPages();
		if (pages == null) {
			return -1;
		}
		PageLayout layout = pages.getAt(2);
		if (layout == null) {
			return -1;
		}
		if (y1 > layout.getLastLineY()) {
			return -1;
		}
		PageLayout.Position pos = layout.findParaInfo(
				y1, settings.getParagraphDistancePx(), host.getCharHeight() + host.getLineSpacing());
		// Moves the probe up one pixel at a time until the found line fits within the content
		// height.
		while ((int) pos.y + host.getCharHeight() > host.getContentHeight()) {
			PageLayout current = pages.getAt(2);
			y1 -= 1;
			pos = current.findParaInfo(
					y1, settings.getParagraphDistancePx(), host.getLineHeight());
		}
		int pl = pos.paragraphIndex;
		if (pl < 0) {
			pl = 0;
		}
		if (pl >= layout.getParagraphs().size()) {
			pl = layout.getParagraphs().size() - 1;
		}
		int pp = layout.getParagraphs().get(pl)
				.getLineStart(pos.lineIndex);
		int offset = layout.getCharOffset(pl, pp, x1);
		// Steps one or two characters past the hit, with the same file-position snap as
		// getOffsetAtLine.
		offset++;
		if (lastItem) {
			offset++;
		}
		long relPos = layout.getLineId(pl, offset, true);
		if (relPos < -1) {
			try {
				long pos1 = host.getFilePosition();
				if (pos1 > 0 && Math.abs(Math.abs(relPos) - pos1) <= 4) {
					return pos1;
				}
			} catch (Exception e) {
				Logger.debug(e);
			}
		}
		return relPos;
	}

	/**
	 * Returns true when moving an edge of the current selection to this point would cross or
	 * enclose a saved note of the host's note type. That happens when the start is dragged back
	 * over a note lying before the selection, or the end is dragged forward over a note lying
	 * after it. It also happens when the point and the far edge of the selection would together
	 * span a whole note. Returns false with no current selection.
	 */
	private boolean isInsideNote(float x0, float y0) {
		NoteEdit selectedNoteItem = ApplicationInit.getCurrentBook();
		if (selectedNoteItem == null ) {
			return false;
		}
		long selectedNoteOffset = getOffsetAt(x0, x0, y0, y0);
		long noteStartOffset = selectedNoteItem.getBeginLocation();
		long noteEndOffset = selectedNoteItem.getEndLocation();
		if (ApplicationInit.getBookList() != null && ApplicationInit.getBookList().size() > 0) {
			for (final NoteEdit item : ApplicationInit.getBookList()) {
				if (item.getType() == host.getNoteType()) {
					if ((selectedNoteOffset < item.getEndLocation()
							&& noteStartOffset > item.getEndLocation())
							|| selectedNoteOffset > item.getEndLocation()
							&& noteEndOffset < item.getBeginLocation()
							|| selectedNoteOffset <= item.getBeginLocation()
							&& noteEndOffset >= item.getEndLocation()
							|| noteStartOffset <= item.getBeginLocation()
							&& selectedNoteOffset >= item.getEndLocation()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * leftMost0 is the moving side: for the start (-1) a location overlaps a note when it lies in
	 * [begin, end), for the end when it lies in (begin, end]. With a note at 10..20, a start at 20
	 * or an end at 10 does not overlap.
	 */
	private boolean overlapsNoteAt(long x, int leftMost0) {
		if (leftMost0 == -1) {
			if (ApplicationInit.getBookList() != null && ApplicationInit.getBookList().size() > 0) {
				for (final NoteEdit item : ApplicationInit.getBookList()) {
					if (item.getType() == host.getNoteType()) {
						if (x < item.getEndLocation()
								&& x >= item.getBeginLocation()) {
							return true;
						}
					}
				}
			}
		} else {
			if (ApplicationInit.getBookList() != null && ApplicationInit.getBookList().size() > 0) {
				for (final NoteEdit item : ApplicationInit.getBookList()) {
					if (item.getType() == host.getNoteType()) {
						if (x > item.getBeginLocation()
								&& x <= item.getEndLocation()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Range test run before a new selection [rangeStart, rangeEnd] is committed. It is true when
	 * the range encloses a non-empty note, when rangeStart lies in [begin, end), or when rangeEnd
	 * lies in (begin, end]. A zero-length note satisfies none of these clauses, so it never blocks.
	 */
	private boolean overlapsNoteRange(long rangeStart, long rangeEnd) {
		// Only notes of the host's note type are checked, and the first one that matches returns
		// true.
		if (ApplicationInit.getBookList() != null && ApplicationInit.getBookList().size() > 0) {
			for (final NoteEdit item : ApplicationInit.getBookList()) {
				if (item.getType() == host.getNoteType()) {
					if (item.getBeginLocation() != item.getEndLocation()
							&& rangeStart <= item.getBeginLocation()
							&& rangeEnd >= item.getEndLocation()
							|| rangeStart >= item.getBeginLocation()
							&& rangeStart < item.getEndLocation()
							|| rangeEnd > item.getBeginLocation()
							&& rangeEnd <= item.getEndLocation()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Clears the shared current note and hides the handles; the stored start and end points keep
	 * their values.
	 */
	public void clearSelection() {
		ApplicationInit.setCurrentBook((NoteEdit) null);
		hideHandles();
	}

	private void hideHandles() {
		ImageView beginImage = (ImageView) ((TextViewerActivity)host.getContext()).findViewById(R.id.note_begin);
		ImageView endImage = (ImageView) ((TextViewerActivity)host.getContext()).findViewById(R.id.note_end);
		if (beginImage != null) {
			beginImage.setVisibility(View.GONE);
		}
		if (endImage != null) {
			endImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Mode 1 measures from the view top; other modes offset by PageView.paddingTopPx.
	 */
	private int getTopPadding() {
		return settings.getPageTurningMode() == 1 ? 0
				: PageView.paddingTopPx;
	}

	/**
	 * Returns the text location under the given point, or -1 if the point
	 * lies outside the page text.
	 */
	public long getOffsetAt(float x0, float x1, float y0, float y1) {
		// In mode 0 the result is 0 when no pages are loaded and -1 when the page lookup fails; an
		// id below -1 is returned as its absolute value.
		if (settings.getPageTurningMode() == 1) {
			return findOffsetAt(x0, x1, y0 - getTopPadding(), y1 - getTopPadding());
		}
		RingBuffer<PageLayout> pages = host.getPages();
		if (pages == null)
			return 0;
		if (pages.size() == 0) {
			return 0;
		}
		// Turns view y into the page coordinate used by findPageOffset: the page middle minus y
		// plus the padding when the middle is at or below 0, otherwise the middle plus y minus the
		// padding; a middle of -300, y 150 and padding 20 give -430.
		float yOff = host.getPageMiddleY();
		if (yOff <= 0) {
			yOff = (yOff - y0) + getTopPadding();
		} else {
			yOff = (yOff + y0) - getTopPadding();
		}
		PageView.PageOffset pageOffset = host.findPageOffset(yOff, false);
		PageLayout layout = pages.getLogical(pageOffset.page);
		if (pageOffset.page > pages.size() || layout == null) {
			return -1;
		}
		if (layout.getParagraphs().size() == 0 && pageOffset.page != 0) {
			layout = pages.getLogical(pageOffset.page - 1);
		}
		PageLayout.Position pos = layout
				.findParaInfo(pageOffset.yOffset, settings.getParagraphDistancePx(), host.getLineHeight());
		int pp = layout.getParagraphs().get(pos.paragraphIndex)
				.getLineStart(pos.lineIndex);
		int offset = layout.getCharOffset(pos.paragraphIndex, pp, x0);
		long relPos = layout.getLineId(pos.paragraphIndex, offset, false);
		if (relPos < -1) {
			relPos = Math.abs(relPos);
		}
		return relPos;
	}

	/**
	 * Page slot 2 version for mode 1. It returns -1 above the first line top or below the last
	 * line, and also when the hit character is whitespace or is not drawn inside the content
	 * width.
	 */
	public long findOffsetAt(float x0, float x1, float y0, float y1) {
		RingBuffer<PageLayout> pages = host.getPages();
		if (pages == null)
			return -1;
		PageLayout layout = pages.getAt(2);
		if (layout == null)
			return -1;
		if (y0 < layout.getFirstLineTop())
			return -1;
		if (y1 > layout.getLastLineY()) {
			return -1;
		}
		PageLayout.Position pos = layout.findParaInfo(
				y0, settings.getParagraphDistancePx(), host.getCharHeight() + host.getLineSpacing());
		int pl = pos.paragraphIndex;
		if (pl < 0) {
			pl = 0;
		}
		if (pl >= layout.getParagraphs().size()) {
			pl = layout.getParagraphs().size() - 1;
		}
		int pp = layout.getParagraphs().get(pl)
				.getLineStart(pos.lineIndex);
		int offset = layout.getCharOffset(pl, pp, x0);
		if (offset == -1) {
			return -1;
		}
		if (!isSpaceOffset(pl, offset, layout)) {
			return -1;
		}

		long relPos = layout.getLineId(pl, offset, false);
		if (relPos < -1) {
			relPos = Math.abs(relPos);
		}
		return relPos;
	}

	/**
	 * True only for a non-whitespace character whose renderer x lies strictly between 0 and the
	 * content width. The flat index sums the lengths of the earlier paragraphs, less the first
	 * paragraph's start offset, plus pp; with lengths 10 and 8, start offset 3, pl 1 and pp 2 it
	 * is 9. The renderer's positions array is read at twice that index.
	 */
	private boolean isSpaceOffset(int pl, int pp, PageLayout layout) {
		boolean r = false;
		String lineText = "";
		LinkedList<TextLine> lines = layout.getParagraphs();
		int offset = 0;
		lineText = lines.get(pl).getText();
		char chart = lineText.charAt(pp);
		boolean white = isWhitespace(chart);
		if (white) {
			return r;
		}
		if (pl == 0) {
			offset = 0 - lines.get(0).getStartOffset();
		}
		for (int i = 0; i < pl; i++) {
			lineText = lines.get(i).getText();
			offset += lineText.length();
			if (i == 0) {
				offset -= lines.get(0).getStartOffset();
			}
		}
		offset += pp;
		r = layout.getRenderer().getPositions()[offset * 2] > 0
				&& layout.getRenderer().getPositions()[offset * 2] < layout.getContentWidth();
		return r;
	}

	/**
	 * Treats the no-break space, space, tab, the range U+2002 to U+200D and the code points 12288
	 * and 8239 as whitespace.
	 */
	protected final boolean isWhitespace(char chart) {
		return chart == '\u00A0' || chart == ' ' || chart == '\t'
				|| (chart >= '\u2002' && chart <= '\u200D') || chart == 12288
				|| chart == 8239;
	}

	/**
	 * Reports whether the line under a view y is blank, mapping y to a page like offsetToX; false
	 * when no pages exist.
	 */
	private boolean isBlankAt(float y) {
		boolean blank = false;
		RingBuffer<PageLayout> pages = host.getPages();
		if (pages != null) {
			if (settings.getPageTurningMode() == 0) {
				float yOff = host.getPageMiddleY();
				if (yOff <= 0) {
					yOff = (yOff - yOfLine(y));
				} else {
					yOff = (yOff + yOfLine(y));
				}
				PageView.PageOffset pageOffset = host.findPageOffset(yOff, false);
				PageLayout layout = pages.getLogical(pageOffset.page);
				if (pageOffset.page <= pages.size() && layout != null) {
					if (layout.getParagraphs().size() == 0 && pageOffset.page != 0) {
						layout = pages.getLogical(pageOffset.page - 1);
					}
					PageLayout.Position pos = layout.findParaInfo(
							pageOffset.yOffset, settings.getParagraphDistancePx(), host.getLineHeight());
					int index = pos.paragraphIndex;
					if (index < 0) {
						index = 0;
					}
					if (index >= layout.getParagraphs().size()) {
						index = layout.getParagraphs().size() - 1;
					}
					blank = layout.getParagraphs().get(index).isBlankLine(pos.lineIndex);
				}
			} else {
				float yOff = y - getTopPadding();
				PageLayout layout = pages.getAt(2);
				PageLayout.Position pos = layout.findParaInfo(
						yOff, settings.getParagraphDistancePx(), host.getLineHeight());
				int index = pos.paragraphIndex;
				if (index < 0) {
					index = 0;
				}
				if (index >= layout.getParagraphs().size()) {
					index = layout.getParagraphs().size() - 1;
				}
				blank = layout.getParagraphs().get(index).isBlankLine(pos.lineIndex);
			}
		}
		return blank;
	}

	/**
	 * Returns the width of the line under a view y, or -1 in mode 0 when no page is found;
	 * drawHighlights then uses the full row width.
	 */
	private float getCharWidthAt(float y) {
		float charWidth = 0;
		RingBuffer<PageLayout> pages = host.getPages();
		if (pages != null) {
			if (settings.getPageTurningMode() == 0) {
				float yOff = host.getPageMiddleY();
				if (yOff <= 0) {
					yOff = (yOff - yOfLine(y));
				} else {
					yOff = (yOff + yOfLine(y));
				}
				PageView.PageOffset pageOffset = host.findPageOffset(yOff, false);
				PageLayout layout = pages.getLogical(pageOffset.page);
				if (pageOffset.page > pages.size() || layout == null) {
					charWidth = -1;
				} else {
					if (layout.getParagraphs().size() == 0 && pageOffset.page != 0) {
						layout = pages.getLogical(pageOffset.page - 1);
					}
					PageLayout.Position pos = layout.findParaInfo(
							pageOffset.yOffset, settings.getParagraphDistancePx(), host.getLineHeight());
					int index = pos.paragraphIndex;
					if (index < 0) {
						index = 0;
					}
					if (index >= layout.getParagraphs().size()) {
						index = layout.getParagraphs().size() - 1;
					}
					charWidth = layout.getParagraphs().get(index).getLineWidth(pos.lineIndex);
				}
			} else {
				float yOff = y - getTopPadding();
				PageLayout layout = pages.getAt(2);
				PageLayout.Position pos = layout.findParaInfo(
						yOff, settings.getParagraphDistancePx(), host.getLineHeight());
				int index = pos.paragraphIndex;
				if (index < 0) {
					index = 0;
				}
				if (index >= layout.getParagraphs().size()) {
					index = layout.getParagraphs().size() - 1;
				}
				charWidth = layout.getParagraphs().get(index).getLineWidth(pos.lineIndex);
			}
		}
		return charWidth;
	}

	/**
	 * Returns the starting x of the line under a view y, or -1 in mode 0 when no page is found.
	 */
	private float getCharXAt(float y) {
		float charX = 0;
		RingBuffer<PageLayout> pages = host.getPages();
		if (pages != null) {
			if (settings.getPageTurningMode() == 0) {
				float yOff = host.getPageMiddleY();
				if (yOff <= 0) {
					yOff = (yOff - yOfLine(y));
				} else {
					yOff = (yOff + yOfLine(y));
				}

				PageView.PageOffset pageOffset = host.findPageOffset(yOff, false);
				PageLayout layout = pages.getLogical(pageOffset.page);
				if (pageOffset.page > pages.size() || layout == null) {
					charX = -1;
				} else {
					if (layout.getParagraphs().size() == 0 && pageOffset.page != 0) {
						layout = pages.getLogical(pageOffset.page - 1);
					}
					PageLayout.Position pos = layout.findParaInfo(
							pageOffset.yOffset, settings.getParagraphDistancePx(), host.getLineHeight());
					charX = layout.getParagraphs().get(pos.paragraphIndex)
							.getLineX(pos.lineIndex);
				}
			} else {
				float yOffset = y - getTopPadding();
				PageLayout layout = pages.getAt(2);
				PageLayout.Position pos = layout.findParaInfo(
						yOffset, settings.getParagraphDistancePx(), host.getLineHeight());
				charX = layout.getParagraphs().get(pos.paragraphIndex)
						.getLineX(pos.lineIndex);
			}
		}
		return charX;
	}

	/**
	 * Loaded on first use and kept until release; the resource must be a bitmap for the cast to
	 * hold.
	 */
	private BitmapDrawable getMagnifierDownDrawable() {
		if (magnifierDownDrawable == null) {
			magnifierDownDrawable = (BitmapDrawable) host.getContext()
					.getResources()
					.getDrawable(R.drawable.magnifier_down);
		}
		return magnifierDownDrawable;
	}
	
	private BitmapDrawable getMagnifierUpDrawable() {
		if (magnifierUpDrawable == null) {
			magnifierUpDrawable = (BitmapDrawable) host.getContext()
					.getResources()
					.getDrawable(R.drawable.magnifier_up);
		}
		return magnifierUpDrawable;
	}

	// Switches the parent's drawing cache away from 32-bit bitmaps so that it can be built.
	private void disable32BitDrawingCache() {
		// Uses reflection to set the flag in the parent's attach info to false; any failure, such
		// as a missing field, is only logged and the drawing cache stays as it was.
		try {
			Class<?> view = Class.forName("android.view.View");
			View v = (View) host.getView().getParent();
			Field attachInfoField = view.getDeclaredField("mAttachInfo");
			attachInfoField.setAccessible(true);
			Object attachInfo = attachInfoField.get(v);
			Field use32bmp = Class.forName("android.view.View$AttachInfo")
					.getDeclaredField("mUse32BitDrawingCache");
			use32bmp.setAccessible(true);
			use32bmp.setBoolean(attachInfo, false);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
	
}
