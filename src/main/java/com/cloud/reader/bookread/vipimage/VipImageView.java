/*
 * Renders one tall bitmap as scrolling pages. pageRects splits it into lines of source rectangles,
 * which drawPage scales by the reading font size and lays out into three page buffers stacked one
 * screen apart. scrollBy moves scrollOffset and, at either end of the stack, draws the next or
 * previous page into a spare buffer and rotates the array, so onDraw keeps painting buffers 0, 1
 * and 2 top to bottom. indexMap and pageCounter record where pages start so going back can redraw
 * them. setBitmap, setList, setTempBitmap with three bitmaps and setHintHandler come before
 * preloadPages and scrolling.
 */
package com.cloud.reader.bookread.vipimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;

import com.cloud.logging.Logger;
import com.cloud.reader.bookread.text.layout2.PageLayout;
import com.cloud.reader.setting.ReadSettings;

import java.util.ArrayList;

public class VipImageView extends View{
    
    /**
     * Each inner list is one line of the image, as source rectangles placed left to right.
     */
    ArrayList<ArrayList<Rect>> pageRects = null;
    /**
     * Vertical position of buffer 0 relative to the view top; buffers 1 and 2 follow one and two
     * screen heights lower.
     */
    private int scrollOffset;
    private Bitmap bitmap = null;
    private Paint paint;
    /**
     * Line of pageRects where the next page to draw begins; set to pageRects.size() once the last
     * line is drawn.
     */
    private int currentIndex;
    private Bitmap[] tempBitmaps = null;
    /**
     * Maps a page number, as counted by pageCounter, to the line that page starts at.
     */
    private SparseIntArray indexMap = new SparseIntArray();
    private boolean hasDrawn = false;
    private int screenHeight;
    private int pageCounter = 0;
    private Drawable background = null;
    private boolean imageTransparent = true;
    /**
     * 3 lets scrolling run freely; drawPage lowers it to 1 or 2 when the image ends within the
     * first pages, and scrollBy then limits scrolling.
     */
    private int loadState = 3;
    /**
     * Background gray level; while it is 0xFF, clearBackground runs detection again.
     */
    private int bgColor = 0xFF;
    private Handler hintHandler = null;

    public VipImageView(Context context, int parentWidth, int parentHeight) {
        super(context);
        screenHeight = parentHeight;
        Logger.debug("sceenHeight="+screenHeight);
    }
    
    public void setImageIsTransparent(boolean isTransparent){
    	imageTransparent = isTransparent;
    }
    
    public void clearDrawable() {
        background = null;
    }
 
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    
    public ArrayList<ArrayList<Rect>> getList() {
        return pageRects;
    }
    
    public void setList(ArrayList<ArrayList<Rect>> pageRects) {
        this.pageRects = pageRects;
    }
    
    public void setTempBitmap(Bitmap[] temps) {
        tempBitmaps = temps;
    }
    
    /**
     * drawPage(i + 3) targets buffer i, and keys 1 to 3 record each page's start line, leaving
     * pageCounter at 3 on a fresh view, the value scrollBy treats as the top.
     */
    public void preloadPages() {
        for (int i = 0; i < 3; ++i) {
            indexMap.put(i + 1, currentIndex); // Preload three pages
            drawPage(i + 3);
        }
    }
    
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        background = null;
        bitmap = null;
    }
    
    public void dropDrawable() {
        background = null;
    }
    
    /**
     * cur_pageIndex picks the mode: 0 draws the following page into buffer 0 and counts it,
     * reusing a recorded start line when that page was seen before; 2 steps the count back and
     * redraws page pageCounter - 2 into buffer 2; 3 to 5 draw into buffers 0 to 2 during preload.
     * Nothing is drawn without a bitmap.
     */
    public void drawPage(int cur_pageIndex) {
        if (bitmap == null) {
            return;
        }
        
        if (cur_pageIndex == 0) {
            ++pageCounter;
            if (indexMap.indexOfKey(pageCounter) < 0) {
                indexMap.put(pageCounter, currentIndex);
            } else {
                currentIndex = indexMap.get(pageCounter);
            }
        } else if(cur_pageIndex == 2) {
            --pageCounter;
            if (pageCounter < 2) return;
            currentIndex = indexMap.get(pageCounter-2);
        }
        
        if (cur_pageIndex >= 3) {
            cur_pageIndex -= 3;
            ++pageCounter;
        }
        
        Canvas canvas = new Canvas(tempBitmaps[cur_pageIndex]);
        
        int totalLines = pageRects.size();
        
        // Lines start two vertical spaces below the top; each later line adds the height of its
        // last piece plus one vertical space.
        int y = ReadSettings.getInstance().getCurrentVSpace() * 2;
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        PageLayout.clearBitmap(tempBitmaps[cur_pageIndex]);
        
        // Scale follows the font size: 14 gives 26/20 = 1.3, 30 is capped at 40 for 2.0, and 1 is
        // raised to 15 for 0.75.
        int value = ReadSettings.getInstance().getCurrentFontSize() + 12;
        if(value > 40){
        	value = 40;
        } else if(value < 15){
        	value = 15;
        }
        
        float scale = (float)value / 20;
        
        boolean bReached = false;
        
        ArrayList<Rect> bitmapRect = new ArrayList<Rect>();
        
        Rect realRect = null;
        
        for (int i = currentIndex; i < totalLines; ++i) {
            int totalRows = pageRects.get(i).size();
            int x = 0;
            for (int j = 0; j < totalRows; ++j) {
                
                Rect srcRect = pageRects.get(i).get(j);
                realRect = new Rect(x, y, (int)(x + srcRect.width()*scale), (int)(srcRect.height()*scale) + y);
                x += realRect.width();
                
                // The bottom of a piece is tested. The overflowing line becomes the start of the
                // next page.
                if (realRect.bottom > screenHeight) {
                    bReached = true;
                    currentIndex = i;
                    break;
                }
                
                paint.setSubpixelText(true);
                paint.setAntiAlias(true);
                
                // The first two pieces placed serve as sample areas for background detection in
                // clearBackground.
                if (bitmapRect.size() < 2) {
                	bitmapRect.add(realRect);
                }
                
                canvas.drawBitmap(bitmap, srcRect, realRect, paint);
            }
            if (bReached) break;
            
            y += realRect.height() + ReadSettings.getInstance().getCurrentVSpace();
        }
        
        if(!imageTransparent){
        	clearBackground(cur_pageIndex, bitmapRect);
        }
        // page filled before the end of the lines
        if (bReached) return;
        currentIndex = totalLines;
        hasDrawn = true;
        
        
        // Fewer than three recorded page starts means the image ended within the first pages.
        int length = indexMap.size();
        if (length < 3){
        	if(length <= 1){
        		loadState = 1;//第一页没有预载入完成
        	}else if(loadState != 1){
        		loadState = 2;//第一页预载入完成，最后一页没有预载入完成
        	}
        }
    }
    
    /**
     * Positive dis moves content up. Pulling down at the very top is undone and shows the head
     * hint; with loadState 1 the method returns before redrawing, and with loadState 2 scrolling
     * stops one screen down. Otherwise reaching -2 screen heights draws the next page and reaching
     * 0 draws the previous one. With screenHeight 800, offset -1590 and dis 20 give -1610, so the
     * next page is drawn and the offset becomes -810.
     */
    public void scrollBy(int dis) {
        int temp = scrollOffset;
        scrollOffset -= dis;
        
        if (temp == 0 && scrollOffset > 0 && dis < 0) {
            scrollOffset += dis;
            invalidate();
            hintHandler.sendEmptyMessage(VipImage.HEAD_SHOW);
            return;
        }
        
        if(loadState < 3){
        	if(loadState == 2){
        		if(scrollOffset <= -screenHeight && dis > 0){
        			scrollOffset = -screenHeight;
        			invalidate();
        			hintHandler.sendEmptyMessage(VipImage.END_SHOW);
        			return;
        		}
        	}else{
        		return;
        	}
        	
        }
        
        if (scrollOffset <= screenHeight * -2) {

            if (hasDrawn && dis > 0) {
                scrollOffset = -2 * screenHeight;
                invalidate();
                hintHandler.sendEmptyMessage(VipImage.END_SHOW);
                return;
            }
            
            drawPage(0);
            shiftPagesBack();
            scrollOffset += screenHeight;
        } else if (scrollOffset >= 0){
            hasDrawn = false;
            // pageCounter 3 means the first three pages are shown, so the top is clamped instead
            // of drawing an earlier page.
            if (pageCounter == 3) {
                scrollOffset = 0;
                invalidate();
                return;
            }
            drawPage(2);
            shiftPagesForward();
            scrollOffset = -screenHeight;
        }
        
        if(dis > 0){
            hintHandler.sendEmptyMessage(VipImage.HEAD_HIDE);
        }
        if(dis<0){
            hintHandler.sendEmptyMessage(VipImage.END_HIDE);
        }
        
        invalidate();
    }
    
    /**
     * Makes background pixels of a page buffer transparent. The gray weights sum to 2^20, so the
     * shift keeps each level in 0..255 and white stays 255. The background is the highest level,
     * scanned from 255 down to 1, held by at least half of the samples; 620 of 1000 at 240 give
     * 6200/1000 = 6, so 240 wins. Pixels of exactly that level lose their alpha in clearArea.
     */
    public void clearBackground(int cur_pageIndex, ArrayList<Rect> bitmapRect) {
    	Logger.debug("clearBackground="+cur_pageIndex);
    	int clearWidth = tempBitmaps[cur_pageIndex].getWidth();
    	int clearHeight = tempBitmaps[cur_pageIndex].getHeight();
    	Logger.debug("clearWidth="+clearWidth);
    	Logger.debug("clearHeight="+clearHeight);
    	int[] clearBackground = new int[clearWidth*clearHeight];
    	int[] clearArea = new int[clearWidth*clearHeight];
    	tempBitmaps[cur_pageIndex].getPixels(clearBackground, 0, clearWidth, 0, 0, clearWidth, clearHeight);
    	tempBitmaps[cur_pageIndex].getPixels(clearArea, 0, clearWidth, 0, 0, clearWidth, clearHeight);
    	
    	int[] colorCount = new int[256];
		
		//进行灰度化处理
		for(int i=0;i<clearHeight;i++){
			for(int j=0;j<clearWidth;j++){
				clearBackground[i*clearWidth+j] = clearBackground[i*clearWidth+j]&0x00ffffff;
				int gray = (((clearBackground[i*clearWidth+j]>>16)&0x000000ff)*313524+((clearBackground[i*clearWidth+j]>>8)&0x000000ff)*615514
						+((clearBackground[i*clearWidth+j])&0x000000ff)*119538)>>20;
				clearBackground[i*clearWidth+j] = gray;
			}
		}
		
		//统计灰度出现的次数
		if(bgColor == 0xff){
			boolean breached = false;
			// Samples come from the first tenth of the pixels in row order; i / clearWidth is the
			// row of pixel i.
			int bitmapHeight = clearWidth*clearHeight/10;
			int count = 0;
			for(int i=0;i<bitmapHeight;i++){
				breached = false;
				for(int j=0;j<bitmapRect.size();j++){
					if((i/clearWidth >= bitmapRect.get(j).top) && (i/clearWidth <= bitmapRect.get(j).bottom)){
						breached = true;
						break;
					}
				}
				if(breached){
					colorCount[clearBackground[i]]++;
					count++;
				}
				
			}
			for(int i=0xff;i>0;i--){
				if (count == 0){
					bgColor = 0xff;
					break;
				}else if((colorCount[i]*10)/count >= 5){
					bgColor = i;
					break;
				}
			}
		}
		
		Logger.error("bgColor="+bgColor);
		//根据灰度值计算含文字的区域
		System.gc();
		for(int i=0;i<clearHeight;i++){
			for(int j=0;j<clearWidth;j++){
				if(clearBackground[i*clearWidth+j] != bgColor){
					clearBackground[i*clearWidth+j] = clearBackground[i*clearWidth+j]|0xff000000;
				}else{
					clearArea[i*clearWidth+j] = clearArea[i*clearWidth+j]&0x00ffffff;
				}
			}
		}
		
		tempBitmaps[cur_pageIndex].setPixels(clearArea, 0, clearWidth, 0, 0, clearWidth, clearHeight);
	}
    
    /**
     * Rotates [a, b, c] into [c, a, b], moving the page just drawn into buffer 2 to the top.
     */
    public void shiftPagesForward() {
        Bitmap temp = tempBitmaps[0];
        tempBitmaps[0] = tempBitmaps[2];
        tempBitmaps[2] = temp;
        
        temp = tempBitmaps[1];
        tempBitmaps[1] = tempBitmaps[2];
        tempBitmaps[2] = temp;
    }
    
    /**
     * Rotates [a, b, c] into [b, c, a], moving the page just drawn into buffer 0 to the bottom.
     */
    public void shiftPagesBack() {
        Bitmap temp = tempBitmaps[0];
        tempBitmaps[0] = tempBitmaps[2];
        tempBitmaps[2] = temp;
        
        temp = tempBitmaps[0];
        tempBitmaps[0] = tempBitmaps[1];
        tempBitmaps[1] = temp;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        System.gc();

        if (paint == null) {
            paint = new Paint();
        }
        // Nothing is drawn until exactly three buffers are set; they are painted one screen height
        // apart from scrollOffset.
        if (tempBitmaps == null || tempBitmaps.length != 3) {
            return;
        }
        
        canvas.drawBitmap(tempBitmaps[0], 0, scrollOffset, paint);
        canvas.drawBitmap(tempBitmaps[1], 0, scrollOffset + screenHeight, paint);
        canvas.drawBitmap(tempBitmaps[2], 0, scrollOffset + 2 * screenHeight, paint);
    }
    
	public void setHintHandler(Handler handler) {
		hintHandler = handler;
	}
}
