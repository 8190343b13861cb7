package com.roundprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills over the countdown time, with the seconds left drawn in its middle. When the
 * time is up it calls the listener on the UI thread. Starting again restarts the countdown.
 */
public class CountDownProgress extends View {

	public interface OnCountdownFinishListener {
		void countdownFinished();
	}

	private static final long TICK_MS = 50;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final float strokeWidth;
	private long countdownTime = 10000L;
	// 0 to 1, the part of the ring filled so far.
	private float progress = 0f;
	private long startTime = 0;
	private OnCountdownFinishListener listener = null;
	// The ticks and the finish call run on the UI thread.
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long elapsed = SystemClock.uptimeMillis() - startTime;
			progress = countdownTime <= 0 ? 1f : Math.min(1f, (float) elapsed / countdownTime);
			invalidate();
			if (progress < 1f) {
				handler.postDelayed(this, TICK_MS);
			} else if (listener != null) {
				listener.countdownFinished();
			}
		}
	};

	public CountDownProgress(Context context) {
		this(context, null);
	}

	public CountDownProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeWidth = 4 * getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(strokeWidth);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setCountdownTime(long countdownTime) {
		this.countdownTime = countdownTime;
		invalidate();
	}

	public void startCountDownTime(OnCountdownFinishListener listener) {
		this.listener = listener;
		startTime = SystemClock.uptimeMillis();
		progress = 0f;
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + strokeWidth / 2;
		float top = (getHeight() - size) / 2 + strokeWidth / 2;
		oval.set(left, top, left + size - strokeWidth, top + size - strokeWidth);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x1e, 0x90, 0xff));
		canvas.drawArc(oval, -90, 360 * progress, false, paint);

		long secondsLeft = (long) Math.ceil(countdownTime * (1 - progress) / 1000.0);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		float y = oval.centerY() - (paint.descent() + paint.ascent()) / 2;
		canvas.drawText(secondsLeft + "s", oval.centerX(), y, paint);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(tick);
	}
}
