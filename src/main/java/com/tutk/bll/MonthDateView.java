package com.tutk.bll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A month grid: the month's title, the weekday names from Sunday and one cell per day. A tap on a
 * day selects it. Months are 0-based, as in Calendar.
 */
public class MonthDateView extends View {
	private static final int ROWS = 8;
	private int mSelYear;
	private int mSelMonth;
	private int mSelDay;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MonthDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Calendar calendar = Calendar.getInstance();
		setSelectYearMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		selPaint.setColor(0xFF2B6CB0);
	}

	public void setSelectYearMonth(int year, int month, int day) {
		mSelYear = year;
		mSelMonth = month;
		mSelDay = day;
	}

	public int getmSelYear() {
		return mSelYear;
	}

	public int getmSelMonth() {
		return mSelMonth;
	}

	public int getmSelDay() {
		return mSelDay;
	}

	/** Column of the 1st of the month, 0 for Sunday. */
	private int firstColumn() {
		return firstDay().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private int daysInMonth() {
		return firstDay().getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private Calendar firstDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(mSelYear, mSelMonth, 1);
		return calendar;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellW = getWidth() / 7f;
		float cellH = getHeight() / (float) ROWS;
		float textDy = -(textPaint.descent() + textPaint.ascent()) / 2;
		textPaint.setColor(Color.BLACK);
		canvas.drawText(String.format(Locale.US, "%d-%02d", mSelYear, mSelMonth + 1), getWidth() / 2f, cellH / 2 + textDy, textPaint);
		String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
		textPaint.setColor(Color.GRAY);
		for (int col = 0; col < 7; col++) {
			canvas.drawText(weekdays[Calendar.SUNDAY + col], cellW * (col + 0.5f), cellH * 1.5f + textDy, textPaint);
		}
		int first = firstColumn();
		int days = daysInMonth();
		for (int day = 1; day <= days; day++) {
			int index = first + day - 1;
			float x = cellW * (index % 7 + 0.5f);
			float y = cellH * (index / 7 + 2.5f);
			if (day == mSelDay) {
				canvas.drawCircle(x, y, Math.min(cellW, cellH) * 0.45f, selPaint);
				textPaint.setColor(Color.WHITE);
			} else {
				textPaint.setColor(Color.BLACK);
			}
			canvas.drawText(String.valueOf(day), x, y + textDy, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int col = (int) (event.getX() / (getWidth() / 7f));
			int row = (int) (event.getY() / (getHeight() / (float) ROWS)) - 2;
			int day = row * 7 + col - firstColumn() + 1;
			if (row >= 0 && col >= 0 && col < 7 && day >= 1 && day <= daysInMonth()) {
				mSelDay = day;
				invalidate();
			}
		}
		return true;
	}
}
