/*
 * Draws a time ruler for a span of recorded video that can be scrolled sideways and zoomed with a
 * pinch. It shows blue bars where recordings exist, tick marks with time or date labels, and a
 * cursor at the current time. The view is wider than its time content by screenWidth, half as
 * padding on each side, and its content width comes from one of five zoom levels built by
 * initTimebarTickCriterionMap. measureWidth and onDraw turn that width into pixelsPerSecond, which
 * every conversion between time and pixel position shares. onDraw and drag handling move the view
 * with layout() so the current time sits at the middle of the screen, and drags, pinches and zoom
 * buttons change currentTimeInMillisecond or the width, reporting the visible span through the two
 * listener interfaces. Record segments are also grouped by day start, so onDraw can jump to the
 * first segment near the visible window.
 */
package com.lordetra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.tutk.sample.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ScalableTimebarView extends View {

    private final int TICK_TEXT_TO_TICK_MARGIN_IN_DP = 2;

    private final int VIEW_HEIGHT_IN_DP = 45;
    private final int COLORED_RECORDBAR_HEIGHT_IN_DP = 21;
    private final int KEY_TICK_TEXT_SIZE_IN_SP = 10;
    private final int BIG_TICK_HEIGHT_IN_DP = 9;
    private final int SMALL_TICK_HEIGHT_IN_DP = 6;
    private final int BIG_TICK_HALF_WIDTH_IN_DP = 2;
    private final int SMALL_TICK_HALF_WIDTH_IN_DP = 1;
    private final int COLORED_RECORDBAR_TO_TICK_TEXT_MARGIN_IN_DP = 5;
    private final int MIDDLE_CURSOR_BITMAP_SCALED_WIDTH_IN_DP = 13;

    /**
     * Pixel sizes are converted once per instance from the dp constants above through
     * DeviceUtil.dip2px.
     */
    private final int SMALL_TICK_HEIGHT = DeviceUtil.dip2px(SMALL_TICK_HEIGHT_IN_DP);
    private final int BIG_TICK_HALF_WIDTH = DeviceUtil.dip2px(BIG_TICK_HALF_WIDTH_IN_DP);
    private final int BIG_TICK_HEIGHT = DeviceUtil.dip2px(BIG_TICK_HEIGHT_IN_DP);
    private final int SMALL_TICK_HALF_WIDTH = DeviceUtil.dip2px(SMALL_TICK_HALF_WIDTH_IN_DP);
    private final int KEY_TICK_TEXT_SIZE = DeviceUtil.dip2px(KEY_TICK_TEXT_SIZE_IN_SP);
    private final int TICK_TEXT_TO_TICK_MARGIN = DeviceUtil.dip2px(TICK_TEXT_TO_TICK_MARGIN_IN_DP);
    private final int VIEW_HEIGHT = DeviceUtil.dip2px(VIEW_HEIGHT_IN_DP);
    private final int COLORED_RECORDBAR_TO_TICK_TEXT_MARGIN = DeviceUtil.dip2px(COLORED_RECORDBAR_TO_TICK_TEXT_MARGIN_IN_DP);
    private final int COLORED_RECORDBAR_HEIGHT = DeviceUtil.dip2px(COLORED_RECORDBAR_HEIGHT_IN_DP);
    /**
     * The cursor image is stretched to 13 dp wide and the full view height, whatever its own
     * aspect ratio, so onDraw can draw it from y = 0.
     */
    private Bitmap middle_cursor_bitmap_original_size = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_video_middle);
    private Bitmap middle_cursor_bitmap = Bitmap.createScaledBitmap(middle_cursor_bitmap_original_size, DeviceUtil.dip2px(MIDDLE_CURSOR_BITMAP_SCALED_WIDTH_IN_DP), VIEW_HEIGHT, false);

    private boolean middleCursorVisible = true;
    public static final int SECONDS_PER_DAY = 86400;

    /**
     * Screen width in pixels. The view is this much wider than its time content, giving half a
     * screen of padding before mostLeft and after mostRight so either end of the span can reach
     * the centre cursor.
     */
    private int screenWidth;
    Paint timebarPaint = new Paint();
    TextPaint keyTickTextPaint = new TextPaint();

    private long screenRightTimeInMillisecond;
    private long screenLeftTimeInMillisecond;

    /**
     * Pixels per second of timebar content, recomputed in measureWidth and at the start of each
     * onDraw; every conversion between time and x position depends on it.
     */
    private float pixelsPerSecond = 0;

    /**
     * Length of the whole span in seconds, from mostLeft to mostRight. It must be refreshed
     * whenever either end changes, as updateTotalSeconds and initTimebarLengthAndPosition do,
     * because the zoom level widths are derived from it.
     */
    private long WHOLE_TIMEBAR_TOTAL_SECONDS;

    /**
     * Key into timebarTickCriterionMap: 0 is the most zoomed in level (ten minutes per screen) and
     * 4 the most zoomed out (six days per screen).
     */
    private int currentTimebarTickCriterionIndex;
    //根据秒数
    private Map<Integer, TimebarTickCriterion> timebarTickCriterionMap = new HashMap<Integer, TimebarTickCriterion>();

    /**
     * Reset to the map size after each rebuild; scaleByPressingButton uses it as the upper bound
     * when zooming out.
     */
    private int timebarTickCriterionCount = 5;

    private int screenHeight;


    // 现在的时间
    private long currentTimeInMillisecond;

    //每天0点开始的录像数据
    private List<RecordDataExistTimeSegment> recordDataExistTimeClipsList = new ArrayList<RecordDataExistTimeSegment>();
    /**
     * Holds the same segments as recordDataExistTimeClipsList, grouped by each segment's
     * getLoopZeroDateInMilliseconds value. onDraw looks days up by local midnight in milliseconds,
     * so a day is only found when its key follows that same convention.
     */
    private Map<Long, List<RecordDataExistTimeSegment>> recordDataExistTimeClipsListMap = new HashMap<Long, List<RecordDataExistTimeSegment>>();

    //最左边现在的时间
    private long mostLeftTimeInMillisecond;
    //最右边现在的时间
    private long mostRightTimeInMillisecond;

    /**
     * Stays true until the first onDraw, which only applies the standard zoom width and returns
     * without drawing.
     */
    private boolean notInited = true;

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public List<RecordDataExistTimeSegment> getRecordDataExistTimeClipsList() {
        return recordDataExistTimeClipsList;
    }

    /**
     * Stores the given list and rebuilds the per-day map from it. Later additions to the list are
     * not seen by the map until this is called again.
     */
    public void setRecordDataExistTimeClipsList(List<RecordDataExistTimeSegment> recordDataExistTimeClipsList) {
        this.recordDataExistTimeClipsList = recordDataExistTimeClipsList;
        arrangeRecordDataExistTimeClipsIntoMap(recordDataExistTimeClipsList);
        invalidate();
    }

    /**
     * Neither end setter recomputes the total span or the zoom widths; call updateTotalSeconds
     * after changing the ends.
     */
    public void setMostLeftTimeInMillisecond(long mostLeftTimeInMillisecond) {
        this.mostLeftTimeInMillisecond = mostLeftTimeInMillisecond;
    }

    public long getMostLeftTimeInMillisecond() {
        return mostLeftTimeInMillisecond;
    }

    public void setMostRightTimeInMillisecond(long mostRightTimeInMillisecond) {
        this.mostRightTimeInMillisecond = mostRightTimeInMillisecond;
    }


    /**
     * Recomputes the span and the five zoom level widths but leaves the layout width and level
     * index as they are, so the view keeps its old width until the next scale or reset.
     */
    public void updateTotalSeconds() {
        WHOLE_TIMEBAR_TOTAL_SECONDS = (mostRightTimeInMillisecond - mostLeftTimeInMillisecond) / 1000;
        initTimebarTickCriterionMap();
    }


    public long getMostRightTimeInMillisecond() {
        return mostRightTimeInMillisecond;
    }

    //最左边的那个时间
    public long getScreenLeftTimeInMillisecond() {
        // Converts half the screen width in pixels to milliseconds and subtracts it from the
        // current time. With screenWidth 1080 and pixelsPerSecond 0.05, 540000 / 0.05 gives
        // 10,800,000 ms, three hours left of the cursor. The result is also cached in the field.
        screenLeftTimeInMillisecond = getCurrentTimeInMillisecond() - (long) ((screenWidth * 1000f / 2f) / pixelsPerSecond);
        return screenLeftTimeInMillisecond;
    }

    //最右边的那个时间
    public long getScreenRightTimeInMillisecond() {
        // Adds the same half-screen duration that getScreenLeftTimeInMillisecond subtracts.
        screenRightTimeInMillisecond = getCurrentTimeInMillisecond() + (long) ((screenWidth * 1000f / 2f) / pixelsPerSecond);
        return screenRightTimeInMillisecond;
    }

    /**
     * Starts from a fresh map on each call, so segments from an earlier list never linger; a null
     * list leaves the map empty. Within each day, segments keep the order they had in the input
     * list.
     */
    private void arrangeRecordDataExistTimeClipsIntoMap(List<RecordDataExistTimeSegment> recordDataExistTimeClipsList) {
        try {
            recordDataExistTimeClipsListMap = new HashMap<Long, List<RecordDataExistTimeSegment>>();
            if (recordDataExistTimeClipsList != null) {
                for (RecordDataExistTimeSegment recordDataExistTimeClip : recordDataExistTimeClipsList) {
                    List<RecordDataExistTimeSegment> list = recordDataExistTimeClipsListMap.get(recordDataExistTimeClip.getLoopZeroDateInMilliseconds());
                    if (list == null) {
                        list = new ArrayList<RecordDataExistTimeSegment>();
                        recordDataExistTimeClipsListMap.put(recordDataExistTimeClip.getLoopZeroDateInMilliseconds(), list);
                    }
                    list.add(recordDataExistTimeClip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ScalableTimebarView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Sets the span and cursor time, rebuilds the zoom levels and snaps to level 2.
     * resetToStandardWidth writes to getLayoutParams(), so the view must already have layout
     * params when this runs.
     */
    public void initTimebarLengthAndPosition(long mostLeftTimeInMillisecond, long mostRightTimeInMillisecond, long currentTimeInMillisecond) {
        this.mostLeftTimeInMillisecond = mostLeftTimeInMillisecond;
        this.mostRightTimeInMillisecond = mostRightTimeInMillisecond;
        this.currentTimeInMillisecond = currentTimeInMillisecond;
        WHOLE_TIMEBAR_TOTAL_SECONDS = (mostRightTimeInMillisecond - mostLeftTimeInMillisecond) / 1000;
        initTimebarTickCriterionMap();
        resetToStandardWidth();
    }


    public int getCurrentTimebarTickCriterionIndex() {
        return currentTimebarTickCriterionIndex;
    }

    public void setCurrentTimebarTickCriterionIndex(int currentTimebarTickCriterionIndex) {
        this.currentTimebarTickCriterionIndex = currentTimebarTickCriterionIndex;
    }

    /**
     * attrs is not read. Starts with a seven-day span ending now and the cursor three hours before
     * the end, then sets up the label paint and the pinch listener.
     */
    public void init(AttributeSet attrs) {

        screenWidth = DeviceUtil.getScreenResolution(getContext())[0];
        screenHeight = DeviceUtil.getScreenResolution(getContext())[1];

        currentTimeInMillisecond = System.currentTimeMillis() - 1000 * 60 * 60 * 3;
        mostRightTimeInMillisecond = currentTimeInMillisecond + 1000 * 60 * 60 * 3;
        mostLeftTimeInMillisecond = mostRightTimeInMillisecond - 7 * SECONDS_PER_DAY * 1000;

        WHOLE_TIMEBAR_TOTAL_SECONDS = (mostRightTimeInMillisecond - mostLeftTimeInMillisecond) / 1000;

        // getWidth() is still 0 during construction, so this value only holds until measureWidth
        // or onDraw recomputes it from the real width.
        pixelsPerSecond = (float) (getWidth() - screenWidth) / (float) WHOLE_TIMEBAR_TOTAL_SECONDS;

        initTimebarTickCriterionMap();

        // Level 3 is set here, but the first onDraw calls resetToStandardWidth, which switches to
        // level 2.
        setCurrentTimebarTickCriterionIndex(3);

        keyTickTextPaint.setTextSize(KEY_TICK_TEXT_SIZE);
        keyTickTextPaint.setColor(getContext().getResources().getColor(R.color.colorGray));

        ScaleGestureDetector.OnScaleGestureListener listener = new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch step multiplies the current content width by the detector's factor
                // since the previous event, so successive steps compound.
                lordeTraByFactor(detector.getScaleFactor(), false);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Setting this flag makes the next onMeasure send onBarScaleFinish, and
                // requestLayout makes sure that measure happens.
                justScaledByPressingButton = true;
                requestLayout();
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }
        };
        // 得到ScaleGestureDetector对象
        scaleGestureDetector = new ScaleGestureDetector(getContext(), listener);
    }

    private boolean justScaledByPressingButton = false;

    /**
     * Scales the content width (view width minus the screen padding) by scaleFactor and clamps it
     * between the widths of levels 4 and 0. It then picks a level by the midpoints between
     * neighbouring level widths. On a seven-day span with screenWidth 1080, levels 2, 3 and 4 are
     * 30240, 5040 and 1260 wide. Halving 30240 gives 15120, which lies between the 2/3 midpoint
     * 17640 and the 3/4 midpoint 3150, so level 3 is chosen while the width stays 15120.
     */
    public void lordeTraByFactor(float scaleFactor, boolean isScaleByPressingButton) {
        int targetWidth = (int) ((getWidth() - screenWidth) * scaleFactor);

        if (targetWidth > timebarTickCriterionMap.get(0).getViewLength()) {
            setCurrentTimebarTickCriterionIndex(0);
            targetWidth = timebarTickCriterionMap.get(0).getViewLength();
        } else if (targetWidth < timebarTickCriterionMap.get(0).getViewLength() && targetWidth >= getAverageWidthForTwoCriterion(0, 1)) {
            setCurrentTimebarTickCriterionIndex(0);
        } else if (targetWidth < getAverageWidthForTwoCriterion(0, 1) && targetWidth >= getAverageWidthForTwoCriterion(1, 2)) {
            setCurrentTimebarTickCriterionIndex(1);
        } else if (targetWidth < getAverageWidthForTwoCriterion(1, 2) && targetWidth >= getAverageWidthForTwoCriterion(2, 3)) {
            setCurrentTimebarTickCriterionIndex(2);
        } else if (targetWidth < getAverageWidthForTwoCriterion(2, 3) && targetWidth >= getAverageWidthForTwoCriterion(3, 4)) {
            setCurrentTimebarTickCriterionIndex(3);
        } else if (targetWidth < getAverageWidthForTwoCriterion(3, 4) && targetWidth >= timebarTickCriterionMap.get(4).getViewLength()) {
            setCurrentTimebarTickCriterionIndex(4);
        } else if (targetWidth < timebarTickCriterionMap.get(4).getViewLength()) {
            setCurrentTimebarTickCriterionIndex(4);
            targetWidth = timebarTickCriterionMap.get(4).getViewLength();
        }

        if (isScaleByPressingButton) {
            justScaledByPressingButton = true;
        }

        // Only the content width goes into the layout params; measureWidth adds screenWidth when
        // the parent passes this size back as the measure spec.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = targetWidth;
        setLayoutParams(params);
    }

    /**
     * The two lengths are summed and halved in integer arithmetic before being widened to float.
     */
    private float getAverageWidthForTwoCriterion(int criterionIndex1, int criterionIndex2) {
        return ((timebarTickCriterionMap.get(criterionIndex1).getViewLength() + timebarTickCriterionMap.get(criterionIndex2).getViewLength()) / 2);
    }

    /**
     * Each level's viewLength is the content width at which one screen shows
     * totalSecondsInOneScreen: screenWidth times the whole span divided by that duration. With a
     * seven-day span (604800 s) and screenWidth 1080, level 0 at 600 s per screen is 1,088,640 px
     * wide and level 4 at 518400 s per screen is 1260 px. Key ticks get labels, minimum ticks set
     * the spacing of all marks, and only level 4 labels dates instead of times.
     */
    private void initTimebarTickCriterionMap() {
        timebarTickCriterionMap.clear();

        //根据1屏为基准来算的数据

        //10分钟显示1屏
        TimebarTickCriterion tickCriterion = new TimebarTickCriterion();
        tickCriterion.setTotalSecondsInOneScreen(60 * 10);
        tickCriterion.setKeyTickInSecond(60);
        tickCriterion.setMinTickInSecond(6);
        tickCriterion.setDatePattern("HH:mm");
        tickCriterion.setViewLength((int) (screenWidth * (float) WHOLE_TIMEBAR_TOTAL_SECONDS / (float) tickCriterion.getTotalSecondsInOneScreen()));
        timebarTickCriterionMap.put(0, tickCriterion);

        //60分钟显示1屏
        tickCriterion = new TimebarTickCriterion();
        tickCriterion.setTotalSecondsInOneScreen(3600);
        tickCriterion.setKeyTickInSecond(60 * 10);
        tickCriterion.setMinTickInSecond(60);
        tickCriterion.setDatePattern("HH:mm");
        tickCriterion.setViewLength((int) (screenWidth * (float) WHOLE_TIMEBAR_TOTAL_SECONDS / (float) tickCriterion.getTotalSecondsInOneScreen()));
        timebarTickCriterionMap.put(1, tickCriterion);

        //360分钟显示1屏(默认开始的是2)
        tickCriterion = new TimebarTickCriterion();
        tickCriterion.setTotalSecondsInOneScreen(3600 * 6);
        tickCriterion.setKeyTickInSecond(60 * 60);
        tickCriterion.setMinTickInSecond(60 * 5);
        tickCriterion.setDatePattern("HH:mm");
        tickCriterion.setViewLength((int) (screenWidth * (float) WHOLE_TIMEBAR_TOTAL_SECONDS / (float) tickCriterion.getTotalSecondsInOneScreen()));
        timebarTickCriterionMap.put(2, tickCriterion);

        //2160分钟显示1屏
        tickCriterion = new TimebarTickCriterion();
        tickCriterion.setTotalSecondsInOneScreen(3600 * 36);
        tickCriterion.setKeyTickInSecond(3600 * 6);
        tickCriterion.setMinTickInSecond(60 * 30);
        tickCriterion.setDatePattern("HH:mm");
        tickCriterion.setViewLength((int) (screenWidth * (float) WHOLE_TIMEBAR_TOTAL_SECONDS / (float) tickCriterion.getTotalSecondsInOneScreen()));
        timebarTickCriterionMap.put(3, tickCriterion);

        //日期 六天显示1屏
        tickCriterion = new TimebarTickCriterion();
        tickCriterion.setTotalSecondsInOneScreen(3600 * 144);
        tickCriterion.setKeyTickInSecond(60 * 60 * 24);
        tickCriterion.setMinTickInSecond(60 * 60 * 2);
        tickCriterion.setDatePattern("MM.dd");
        tickCriterion.setViewLength((int) (screenWidth * (float) WHOLE_TIMEBAR_TOTAL_SECONDS / (float) tickCriterion.getTotalSecondsInOneScreen()));
        timebarTickCriterionMap.put(4, tickCriterion);

        timebarTickCriterionCount = timebarTickCriterionMap.size();
    }

    /**
     * Switches to level 2, six hours per screen, and sets the layout width to that level's length.
     * This is the width used on first draw and after initTimebarLengthAndPosition.
     */
    private void resetToStandardWidth() {
        setCurrentTimebarTickCriterionIndex(2);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getViewLength();
        setLayoutParams(params);
    }

    public long getCurrentTimeInMillisecond() {
        return currentTimeInMillisecond;
    }

    /**
     * Only redraws, and no listener is notified; onDraw then calls layout() to shift the view so
     * the new time sits at the screen centre.
     */
    public void setCurrentTimeInMillisecond(long currentTimeInMillisecond) {
        this.currentTimeInMillisecond = currentTimeInMillisecond;
        invalidate();
    }

    public ScalableTimebarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ScalableTimebarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed at VIEW_HEIGHT whatever the spec asks. measureWidth runs first, so
        // the finish callback below reports screen bounds from the freshly computed
        // pixelsPerSecond.
        setMeasuredDimension(measureWidth(widthMeasureSpec), VIEW_HEIGHT);

        // The flag is cleared before notifying, so one scale produces one onBarScaleFinish call.
        if (justScaledByPressingButton && mOnBarScaledListener != null) {
            justScaledByPressingButton = false;
            mOnBarScaledListener.onBarScaleFinish(getScreenLeftTimeInMillisecond(), getScreenRightTimeInMillisecond(), currentTimeInMillisecond);
        }
    }

    /**
     * For AT_MOST and EXACTLY, treats the spec size as the content width, returns it plus
     * screenWidth, recomputes pixelsPerSecond from it and reports onBarScaled. For UNSPECIFIED it
     * falls back to the suggested minimum width and leaves pixelsPerSecond unchanged. A spec of
     * 30240 px over 604800 s gives 0.05 px per second and a measured width of 30240 + screenWidth.
     */
    private int measureWidth(int widthMeasureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        result = getSuggestedMinimumWidth();
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize + screenWidth;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize + screenWidth;
        }

        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            pixelsPerSecond = (float) specSize / (float) (WHOLE_TIMEBAR_TOTAL_SECONDS);
            if (mOnBarScaledListener != null) {
                mOnBarScaledListener.onBarScaled(getScreenLeftTimeInMillisecond(), getScreenRightTimeInMillisecond(), currentTimeInMillisecond);
            }
        }

        return result;
    }

    /**
     * Formats with the current level's pattern in the default time zone, so labels show local
     * time; a new formatter is built on each call.
     */
    private String getTimeStringFromLong(long timeInMills) {
        SimpleDateFormat sdf = new SimpleDateFormat(timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getDatePattern());
        return (sdf.format(timeInMills));
    }

    public void setMiddleCursorVisible(boolean visible) {
        this.middleCursorVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // The first draw only applies the standard width, and setLayoutParams requests a new
            // layout. Drawing waits for the next pass, which has the real width.
            if (notInited) {
                notInited = false;
                resetToStandardWidth();
                return;
            }
            // Recomputed from the laid-out width without the screen padding, so drawing uses the
            // same scale as the view's current size.
            pixelsPerSecond = (float) (getWidth() - screenWidth) / (float) (WHOLE_TIMEBAR_TOTAL_SECONDS);
            int timeDiffFromUtc = TimeZone.getDefault().getOffset(currentTimeInMillisecond) / 1000;// the local offset at the time shown, daylight saving included
            // The scan window covers half a screen on either side of the current time plus one
            // minimum tick of margin, in seconds. It is then shifted into local time so ticks line
            // up with local clock boundaries.
            long scanStartInSecond = (long) ((currentTimeInMillisecond / 1000 - screenWidth / pixelsPerSecond / 2
                    - timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getMinTickInSecond()));
            long scanEndInSecond = (long) ((currentTimeInMillisecond / 1000 + screenWidth / pixelsPerSecond / 2
                    + timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getMinTickInSecond()));

            scanStartInSecond += timeDiffFromUtc;
            scanEndInSecond += timeDiffFromUtc;
            long firstMiniTickInSecond = -1;
            // Finds the first second in the window that is a whole multiple of the minimum tick in
            // local time, then converts it back to UTC seconds. At level 2 (300 s ticks) with an
            // offset of 28800 s, a local scan start of 28850 first hits 29100, giving 300 UTC
            // seconds.
            for (long m = scanStartInSecond; m <= scanEndInSecond; m++) {
                // 不能被这个整除说明没有到达画点的点
                if (m % timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getMinTickInSecond() == 0) {
                    firstMiniTickInSecond = m - timeDiffFromUtc;
                    break;
                }
            }
            long firstBarTickInSecond = firstMiniTickInSecond + timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getMinTickInSecond() * -20; //画点画多一点防止精度不够
            if (recordDataExistTimeClipsList != null && recordDataExistTimeClipsList.size() > 0) {
                // Sets the end, in seconds, of the window searched for record bars: one screen
                // plus 30 minimum ticks after firstBarTick. That ends roughly ten ticks past the
                // right screen edge.
                long listLastRenderTimeSeconds = (long) (screenWidth / pixelsPerSecond + firstBarTickInSecond
                        + timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getMinTickInSecond() * 30);
                // Reduces firstBarTick to its local calendar day and parses local midnight back to
                // milliseconds, giving the key for that day's segments.
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                String firstBarTimeLoopZero = sdf2.format(firstBarTickInSecond * 1000);
                SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    Date firstBarTimeLoopZeroDate = sdf3.parse(firstBarTimeLoopZero + " 00:00:00");
                    List<RecordDataExistTimeSegment> recordDataExistTimeClips = recordDataExistTimeClipsListMap.get(firstBarTimeLoopZeroDate.getTime());

                    //如果为空,则以timebar的第一个点为标准,寻找最近的.
                    if (recordDataExistTimeClips == null) {
                        long firstTickTimeLoopZeroDate = firstBarTimeLoopZeroDate.getTime();
                        long firstTickTimeLoopZeroDateLongBackup = firstBarTimeLoopZeroDate.getTime();
                        int recordDataIndexCount = 1;
                        // Steps forward one day at a time from that midnight until a day with
                        // segments turns up or the day start passes the end of the render window;
                        // if none turns up, no bars are drawn.
                        while (recordDataExistTimeClips == null && firstTickTimeLoopZeroDate < listLastRenderTimeSeconds * 1000) {
                            firstTickTimeLoopZeroDate = firstTickTimeLoopZeroDateLongBackup + recordDataIndexCount * DateUtils.DAY_IN_MILLIS;
                            recordDataExistTimeClips = recordDataExistTimeClipsListMap.get(firstTickTimeLoopZeroDate);
                            recordDataIndexCount++;
                        }
                    }

                    if (recordDataExistTimeClips != null) {
                        // 找到timebar 里面是不是有这一天的录像
                        if (recordDataExistTimeClips.size() > 0) {
                            // Drawing walks the full list starting at the found day's first
                            // segment; indexOf returns -1 when that object is absent, which the
                            // next lines turn into 0.
                            int recordDataExistTimeIndex = recordDataExistTimeClipsList.indexOf(recordDataExistTimeClips.get(0));

                            timebarPaint.setColor(getContext().getResources().getColor(R.color.colorRecordBlue));
                            timebarPaint.setStyle(Paint.Style.FILL);

                            if (recordDataExistTimeIndex < 0) recordDataExistTimeIndex = 0;
                            for (int i = recordDataExistTimeIndex; i < recordDataExistTimeClipsList.size(); i++) {
                                // Segment times map to x the same way as ticks: seconds after
                                // mostLeft times pixelsPerSecond, plus half a screen of left
                                // padding. Bars fill the full view height.
                                float startX = pixelsPerSecond * (recordDataExistTimeClipsList.get(i).getStartTimeInMillisecond() - mostLeftTimeInMillisecond) / 1000f + screenWidth / 2f;
                                float endX = pixelsPerSecond * (recordDataExistTimeClipsList.get(i).getEndTimeInMillisecond() - mostLeftTimeInMillisecond) / 1000f + screenWidth / 2f;

                                canvas.drawRect(new RectF(
                                        startX,
                                        0,
                                        endX,
                                        getHeight()), timebarPaint);

                                // Stops at the first segment that ends past the render window;
                                // this reaches every visible segment only when the list is in
                                // ascending time order.
                                if (recordDataExistTimeClipsList.get(i).getEndTimeInMillisecond() >= listLastRenderTimeSeconds * 1000) {
                                    break;
                                }
                            }
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            // Puts the label baseline just above the big tick marks at the bottom edge.
            float keyTextY = getHeight() - BIG_TICK_HEIGHT - TICK_TEXT_TO_TICK_MARGIN;

            // Counts the minimum ticks across one screen plus two. The loop below runs from 20
            // ticks before firstMiniTick to 10 past this count, so marks beyond both screen edges
            // are drawn too.
            int tickCountInMiniAndBigTickOneScreen = (int) ((screenWidth / pixelsPerSecond) / timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getMinTickInSecond()) + 2;

            for (int i = -20; i <= tickCountInMiniAndBigTickOneScreen + 10; i++) {
                // The local second decides the tick type, so marks fall on local clock boundaries;
                // at level 4, for example, a key tick lands on each local midnight. Positions
                // still use the UTC second.
                long currentTickInSecond = firstMiniTickInSecond + timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getMinTickInSecond() * i;
                long localTickInSecond = currentTickInSecond + timeDiffFromUtc;

                // Key ticks get a taller mark and a centred label. Since firstMiniTick is a local
                // multiple of the minimum interval, every tick in this loop is one as well, so the
                // else branch draws a short mark for each of the rest.
                if (localTickInSecond % (timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getKeyTickInSecond()) == 0) {
                    timebarPaint.setColor(getContext().getResources().getColor(R.color.colorGray));
                    timebarPaint.setStyle(Paint.Style.FILL);

                    float bigTickCenterX = pixelsPerSecond * (currentTickInSecond - (mostLeftTimeInMillisecond / 1000)) + screenWidth / 2f;
                    canvas.drawRect(new RectF( //TODO 应该是按时间去算 而不是直接往左边移去画
                            bigTickCenterX - BIG_TICK_HALF_WIDTH / 2,
                            getHeight() - BIG_TICK_HEIGHT,
                            bigTickCenterX + (BIG_TICK_HALF_WIDTH / 2),
                            getHeight()
                    ), timebarPaint);

                    // Half the label width is subtracted so the text is centred on the tick.
                    float keyTickHalftextLength = keyTickTextPaint.measureText(getTimeStringFromLong(currentTickInSecond * 1000)) / 2;
                    String time = getTimeStringFromLong(currentTickInSecond * 1000);
                    canvas.drawText(time, (bigTickCenterX - keyTickHalftextLength), keyTextY, keyTickTextPaint);
                } else if (localTickInSecond % (timebarTickCriterionMap.get(currentTimebarTickCriterionIndex).getMinTickInSecond()) == 0) {
                    timebarPaint.setColor(getContext().getResources().getColor(R.color.colorGray));
                    timebarPaint.setStyle(Paint.Style.FILL);

                    float smallTickCenterX = pixelsPerSecond * (currentTickInSecond - ((mostLeftTimeInMillisecond / 1000))) + screenWidth / 2f;
                    canvas.drawRect(new RectF( //TODO 和上面一样.
                            smallTickCenterX - SMALL_TICK_HALF_WIDTH / 2,
                            getHeight() - SMALL_TICK_HEIGHT,
                            smallTickCenterX + (SMALL_TICK_HALF_WIDTH / 2),
                            getHeight()
                    ), timebarPaint);
                }
            }

            if (middleCursorVisible) {
                timebarPaint.setColor(getContext().getResources().getColor(R.color.colorRecordGreen));
                timebarPaint.setStyle(Paint.Style.FILL);
                // Centres the cursor bitmap on the current time's x within the view; layout()
                // below shifts the view so that x lands at the middle of the screen.
                canvas.drawBitmap(middle_cursor_bitmap, (currentTimeInMillisecond / 1000 - (mostLeftTimeInMillisecond / 1000)) * pixelsPerSecond + screenWidth / 2f - middle_cursor_bitmap.getWidth() / 2, 0, timebarPaint);
            }

            // Shifts the view left by the current time's offset from mostLeft in pixels, so that
            // time's x, the offset plus screenWidth/2, lands at screenWidth/2 in the parent. An
            // offset of 3600 s at 0.05 px/s puts the left edge at -180. Seconds are
            // integer-divided before scaling, so the view moves in whole-second steps.
            float currPixPosition = (0 - (currentTimeInMillisecond - mostLeftTimeInMillisecond) / 1000 * pixelsPerSecond);
            int currentTimeOffset = (int) ((currentTimeInMillisecond - mostLeftTimeInMillisecond) / 1000 * pixelsPerSecond);
            // The right edge moves by the same offset, so the width is unchanged.
            layout((int) currPixPosition, getTop(), getWidth() - currentTimeOffset, getTop() + getHeight());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DRAG is set by the first finger and ZOOM once a second finger lands; ZOOM turns move events
     * into no-ops until the next ACTION_DOWN.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    float lastY;
    float lastX;

    private ScaleGestureDetector scaleGestureDetector;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector first; while a pinch is in progress, drag handling is
        // skipped.
        scaleGestureDetector.onTouchEvent(event);//这个是双指缩放

        if (scaleGestureDetector.isInProgress()) {
            return true;//正在双指缩放时不处理拖动
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                break;
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift coordinates relative to the view.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG) {
                    // On release, the same position-to-time conversion as in ACTION_MOVE gives the
                    // final current time for OnBarMoveFinish.
                    int left = -getLeft();

                    int contentWidth = getWidth() - screenWidth;
                    long calculateDiffTime = left * WHOLE_TIMEBAR_TOTAL_SECONDS * 1000 / contentWidth;

                    currentTimeInMillisecond = mostLeftTimeInMillisecond + calculateDiffTime;
                    if (mOnBarMoveListener != null) {
                        mOnBarMoveListener.OnBarMoveFinish(getScreenLeftTimeInMillisecond(), getScreenRightTimeInMillisecond(), currentTimeInMillisecond);
                    }
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                } else if (mode == DRAG) {
                    int dx = (int) (event.getRawX() - lastX);
                    int dy = (int) (event.getRawY() - lastY);
                    if (dx == 0) return true;
                    int left = getLeft();
                    int top = getTop();
                    left += dx;
                    int r = left + getWidth();
                    // Clamps so the left edge is never right of 0 and the right edge never left of
                    // screenWidth, which keeps the derived current time between mostLeft and
                    // mostRight.
                    if (left >= 0) {
                        left = 0;
                        r = getWidth();
                    }
                    if (r < screenWidth) {
                        r = screenWidth;
                        left = r - getWidth();
                    }
                    layout(left, top, r, top + getHeight());
                    invalidate();
                    lastX = event.getRawX();
                    lastY = event.getRawY();

                    int contentWidth = getWidth() - screenWidth;
                    // Converts how far the view has moved left into elapsed time: -left over the
                    // content width, times the span in milliseconds. With contentWidth 30240, a
                    // seven-day span and left -15120, this gives 15120 × 604800000 / 30240 =
                    // 302,400,000 ms, three and a half days after mostLeft. The product is formed
                    // in long before dividing.
                    long calculateDiffTime = -left * WHOLE_TIMEBAR_TOTAL_SECONDS * 1000 / contentWidth;

                    currentTimeInMillisecond = mostLeftTimeInMillisecond + calculateDiffTime;
                    if (mOnBarMoveListener != null) {
                        mOnBarMoveListener.onBarMove(getScreenLeftTimeInMillisecond(), getScreenRightTimeInMillisecond(), currentTimeInMillisecond);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Zooms one step relative to the nearest level. If the content width equals the current
     * level's length, it moves one level in (lower index) or out (higher index), and does nothing
     * at either end. If a pinch left the width wider than that length, zooming in goes to the next
     * finer level and zooming out snaps back to the current one. If narrower, zooming in snaps to
     * the current level and zooming out goes to the next coarser one. Every width change sets the
     * flag for onBarScaleFinish.
     */
    public void scaleByPressingButton(boolean isScaleUp) {
        int criterionViewLength = timebarTickCriterionMap.get(getCurrentTimebarTickCriterionIndex()).getViewLength();
        int difference = getWidth() - screenWidth;

        if (difference == criterionViewLength) {
            if (isScaleUp) {
                int newCurrentTimebarTickCriterionIndex = getCurrentTimebarTickCriterionIndex() - 1;
                if (newCurrentTimebarTickCriterionIndex >= 0) {
                    setCurrentTimebarTickCriterionIndex(newCurrentTimebarTickCriterionIndex);
                    criterionViewLength = timebarTickCriterionMap.get(newCurrentTimebarTickCriterionIndex).getViewLength();
                    justScaledByPressingButton = true;
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = criterionViewLength;
                    setLayoutParams(params);
                }
            } else {
                int newCurrentTimebarTickCriterionIndex = getCurrentTimebarTickCriterionIndex() + 1;
                if (newCurrentTimebarTickCriterionIndex < timebarTickCriterionCount) {
                    setCurrentTimebarTickCriterionIndex(newCurrentTimebarTickCriterionIndex);
                    criterionViewLength = timebarTickCriterionMap.get(newCurrentTimebarTickCriterionIndex).getViewLength();
                    justScaledByPressingButton = true;
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = criterionViewLength;
                    setLayoutParams(params);
                }
            }
        } else if (difference > criterionViewLength) {
            if (isScaleUp) {
                int newCurrentTimebarTickCriterionIndex = getCurrentTimebarTickCriterionIndex() - 1;
                if (newCurrentTimebarTickCriterionIndex >= 0) {
                    setCurrentTimebarTickCriterionIndex(newCurrentTimebarTickCriterionIndex);
                    criterionViewLength = timebarTickCriterionMap.get(newCurrentTimebarTickCriterionIndex).getViewLength();
                    justScaledByPressingButton = true;
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = criterionViewLength;
                    setLayoutParams(params);
                }
            } else {
                criterionViewLength = timebarTickCriterionMap.get(getCurrentTimebarTickCriterionIndex()).getViewLength();
                justScaledByPressingButton = true;
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = criterionViewLength;
                setLayoutParams(params);
            }
        } else {
            if (isScaleUp) {
                criterionViewLength = timebarTickCriterionMap.get(getCurrentTimebarTickCriterionIndex()).getViewLength();
                justScaledByPressingButton = true;
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = criterionViewLength;
                setLayoutParams(params);
            } else {
                int newCurrentTimebarTickCriterionIndex = getCurrentTimebarTickCriterionIndex() + 1;
                if (newCurrentTimebarTickCriterionIndex < timebarTickCriterionCount) {
                    setCurrentTimebarTickCriterionIndex(newCurrentTimebarTickCriterionIndex);
                    criterionViewLength = timebarTickCriterionMap.get(newCurrentTimebarTickCriterionIndex).getViewLength();
                    justScaledByPressingButton = true;
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = criterionViewLength;
                    setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Both listeners are optional; each call site checks for null.
     */
    private OnBarMoveListener mOnBarMoveListener;
    private OnBarScaledListener mOnBarScaledListener;


    public void setOnBarMoveListener(OnBarMoveListener onBarMoveListener) {
        this.mOnBarMoveListener = onBarMoveListener;
    }

    public void setOnBarScaledListener(OnBarScaledListener onBarScaledListener) {
        this.mOnBarScaledListener = onBarScaledListener;
    }

    /**
     * onBarMove fires on each drag move with horizontal motion and OnBarMoveFinish on release
     * after a drag; all times are in milliseconds.
     */
    public interface OnBarMoveListener {
        void onBarMove(long screenLeftTime, long screenRightTime, long currentTime);

        void OnBarMoveFinish(long screenLeftTime, long screenRightTime, long currentTime);
    }

    /**
     * onBarScaled fires from every measure with an AT_MOST or EXACTLY width spec. onBarScaleFinish
     * fires from the first measure after a pinch ends, a button zoom, or a lordeTraByFactor call
     * that passes true.
     */
    public interface OnBarScaledListener {
        void onBarScaled(long screenLeftTime, long screenRightTime, long currentTime);

        void onBarScaleFinish(long screenLeftTime, long screenRightTime, long currentTime);
    }

}
