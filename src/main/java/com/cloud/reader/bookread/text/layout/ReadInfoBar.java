/*
 * Lazily created singleton that holds what the reader draws around and inside a page. It keeps a
 * text block positioned per character, built by layoutText or setTextPositions and drawn by
 * drawTextLines with a group of separator lines below it. It also draws the clock, footer text and
 * battery through HeaderFooterDrawer when detail control is on, and chapter names through
 * TextDrawUtil. It computes the page height left after the header and status bar, which
 * HeaderFooterDrawer uses as its vertical offset. A text paint must be set before drawTextLines
 * draws anything.
 */
package com.cloud.reader.bookread.text.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.LayoutRects;
import com.cloud.reader.common.StatusBarHelper;
import com.cloud.reader.setting.ReadSettings;
import com.cloud.reader.setting.theme.ReadThemeManager;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.talvevik.android.env.EnvUIChanger;
import com.talvevik.android.env.widget.XViewCall;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReadInfoBar {
	private ReadInfoBar() {
		clockPaint = TextStyles.createTextPaint();
	}
	public static ReadInfoBar instance = null;
	public static ReadInfoBar getInstance(){
		if(instance == null){
			instance = new ReadInfoBar();
		}
		return instance;
	}
	/**
	 * Interleaved x and y pairs, one pair per character, in the form Canvas.drawPosText expects.
	 */
	private float[] positions;
	private String text;
	public String getText() {
		return text;
	}
	public float[] getPositions() {
		return positions;
	}
	public void setTextPositions(String text, float[] positions) {
		this.positions = positions;
		this.text = text;
	}
	/**
	 * The positions argument holds one x value per character and must be at least as long as
	 * pageText. A new line starts whenever x does not increase, unless the previous x is
	 * TextConstants.UNSET_WIDTH. Example: xs 0, 10, 20, 0, 10 with _y 100 and spacing 30 give y
	 * values 100, 100, 100, 130, 130, and the method returns 160, the y for whatever follows.
	 */
	public float layoutText(String pageText,
			float[] positions,
			float _y,
			float lineSpacing) {
		this.positions = new float[pageText.length()*2];
		text = pageText;
		int len = pageText.length();
		for (int i = 0; i < len; i++) {
			if (i > 0 && positions[i] <= positions[i-1] && positions[i-1] != TextConstants.UNSET_WIDTH) {
				_y += lineSpacing;
			}

			this.positions[i*2] = positions[i];
			this.positions[i*2+1] = _y;
		}
		_y += lineSpacing;
		return _y;
	}
	public void drawTextLines(Canvas canvas, EnvUIChanger<View, XViewCall<View>> envUIChanger) {
		if(textPaint != null && !TextUtils.isEmpty(text) && positions != null){
			String content = text;
			if (envUIChanger != null) {
				// The optional changer converts the text's characters before drawing; the stored
				// text itself is left unchanged.
				content = String.valueOf(envUIChanger.zh2Hant(text));
			}
			canvas.drawPosText(content, positions, textPaint);
		} else {
			return;
		}
		//分隔条
		if(linePaint == null){
			// Copied from textPaint only on first use, so later textPaint changes reach it only
			// through the color that is reset on each call.
			linePaint = new Paint(textPaint);
			linePaint.setFakeBoldText(true);
			linePaint.setTextSize(120f); 
		}
		linePaint.setColor(ReadThemeManager.getInstance().getCurrentTextColor(ApplicationInit.appContext));
		Rect padding = LayoutRects.getContentRect();
		// Lines start half a text size below the last character's y, the final entry of positions.
		float height = positions[positions.length-1] + textPaint.getTextSize() / 2;
		float skipHeight = 4;
		for(int i=0; i<6; i++){
			// Six 1 px steps, at offsets 0, 1, 2 and 3, then 8 and 9, form two groups separated by
			// a gap.
			float lineY = height + (i < 4 ? i : i+skipHeight);
			canvas.drawLine(PageView.leftMargin, lineY, canvas.getWidth()-PageView.rightMargin-padding.right, lineY, linePaint);
		}
	}

	/**
	 * Fill fraction for the battery drawn by drawClock. It defaults to 1, a full icon.
	 */
	private float scale = 1f;
	private float contentOffset = 0f;
	private String title;
	private String footer;
	private DisplayMetrics metrics;
	private Paint textPaint;
	private Paint linePaint;
	/**
	 * Created in the constructor and shared by the header, footer and battery drawing in
	 * drawClock.
	 */
	private Paint clockPaint;
	private float lineSpacing;
	private boolean enabled = false;


	public void setTextPaint(Paint textPaint) {
		this.textPaint = textPaint;
	}

	public Paint getTextPaint() {
		return textPaint;
	}

	/**
	 * When isFull, first clears the bottom 25 dp of the canvas to transparent with the CLEAR mode.
	 * It then draws the current HH:mm time as the header, text as the footer and scale as the
	 * battery level.
	 */
	public void drawClock(Canvas canvas, String text, boolean isFull) {
		if (ReadSettings.getInstance().isReadDetailControl()) {
			if(isFull){
				Rect bounds = new Rect(0,
						canvas.getHeight() - AppUtils.dpToPx(25) ,
						canvas.getWidth(),
						canvas.getHeight()) ;
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawRect(bounds, paint);
			}
			DateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());

			//绘制头部
			HeaderFooterDrawer.drawHeader(canvas, clockPaint, format.format(new Date()));

			//绘制脚底
			HeaderFooterDrawer.drawFooter(canvas, clockPaint, text);

			//绘制电池
			HeaderFooterDrawer.drawProgressBar(canvas, clockPaint, scale);

		}
	}

	public void drawTitle(Canvas canvas, EnvUIChanger<View, XViewCall<View>> envUIChanger, String text) {
		if (ReadSettings.getInstance().isChapterNameControl()) {
			TextDrawUtil.drawChapterName(canvas, envUIChanger, TextStyles.createTextPaint(), text);
		}
	}
	
	public void drawFooter(Canvas canvas, EnvUIChanger<View, XViewCall<View>> envUIChanger) {
		if (ReadSettings.getInstance().isChapterNameControl() && !TextUtils.isEmpty(footer)) {
			TextDrawUtil.drawChapterName(canvas, envUIChanger, TextStyles.createTextPaint(), footer);
		}
	}

	public void setMetrics(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	public void setFooterText(String footer) {
		this.footer = footer;
	}

	public String getFooterText() {
		return footer;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle(){
		return title;
	}
	
	public float getTitleHeight() {
		// Returns the chapter name height rounded to whole pixels, or 0 when the chapter name is
		// hidden.
		if (ReadSettings.getInstance().isChapterNameControl()) {
			return (int) (ApplicationInit.appContext.getResources().getDimension(R.dimen.read_ui_real_chapter_name_height)+0.5f);
		}
		return 0;
	}

	public float getDetailHeight() {
		return HeaderFooterDrawer.getHeaderHeight();
	}
	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setContentOffset(float offset) {
		this.contentOffset = offset;
	}
	
	public float getContentOffset() {
		return contentOffset;
	}
	
	/**
	 * Returns 0 until setMetrics is called. Otherwise it is the screen height minus the header
	 * height, minus the status bar height when screen control is off. Example: 1920 - 6 - 72 =
	 * 1842.
	 */
	public int getAvailableHeight() {
		int height = 0;
		if (metrics != null) {
			height = metrics.heightPixels - HeaderFooterDrawer.getHeaderHeight();
			if (!ReadSettings.getInstance().isScreenControl()) {
				height = height - StatusBarHelper.getStatusBarHeight();
			}
		}
		return height;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	private int lineCount = 2;
	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}
	public int getLineCount() {
		return lineCount;
	}

	public float getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(float lineSpacing) {
		this.lineSpacing = lineSpacing;
	}
	
}
