/*
 * Draws a twelve-cell chart on a SurfaceView, one cell per branch string, around an empty
 * two-by-two centre block. The constructor reads colours and the branch string array from
 * resources and registers the view for surface callbacks; those callbacks record the view size and
 * repeat the last stored draw. draw stores its arguments and renders on a new thread: drawLine
 * lays out and strokes the grid, filling allRects and the text sizes, and only then does
 * drawGongWei paint each cell from those shared fields, so that order must hold. Every cell is
 * painted with one shared paint whose colour and alignment are set again before each use.
 */
package cn.galvalix.tuoguang.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.galvalix.tuoguang.R;
import cn.galvalix.tuoguang.data.GongWeiData;
import cn.galvalix.tuoguang.data.MingPanData;
import cn.galvalix.tuoguang.data.XingXingData;
import cn.galvalix.tuoguang.data.XingYaoData;

import java.util.LinkedHashMap;
import java.util.Map;

public class PaipanView extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = "PaipanView";

    private RectF preYearRect;
    private RectF yearRect;
    private RectF nextYearRect;
    private RectF liuNianDaYunRect;


    private Paint linePaint = new Paint();
    private TextPaint textPaint = new TextPaint();
    private TextPaint mGongWeiPaint = new TextPaint();
    private RectF mItemRect;
    /**
     * One thirty-second of the recorded width, set in initDrawData and applied to linePaint at the
     * end of drawLine; a width of 800 gives 25.
     */
    private float minTextSize;
    /**
     * Main text size, recomputed on every drawLine pass from the cell size, so it is only valid
     * after drawLine has run.
     */
    private float mTextSize;
    /**
     * Two thirds of mTextSize; used for the range labels drawn in the bottom-left corner of cells.
     */
    private float mXianTianNianXianSize;

    /**
     * -1 means "not measured yet", so the first initDrawData call with any positive height records
     * the size.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;


    private Handler handler = new Handler();

    /**
     * Last chart passed to draw, kept so the surface callbacks can repaint it; null until draw is
     * first called.
     */
    private MingPanData mMingPanData = null;
    /**
     * Middle two-by-two block of the grid, with its bounds rewritten by drawLine on every pass.
     */
    private RectF mCenterRect = new RectF();

    /**
     * Maps each of the twelve branch strings to its cell rectangle. drawLine puts the same twelve
     * keys on every pass, so the map never grows past twelve entries. draw looks cells up by the
     * strings in allDiZhis, so those resource strings must match the keys written in drawLine.
     */
    private Map<String, RectF> allRects = new LinkedHashMap<String, RectF>();


    private MingPanData.MingPanType mMingPanType;

    /**
     * Last value passed to draw, reused unchanged when the surface callbacks redraw; starts at 3.
     */
    private int mMarriagePower = 3;

    private int lineColor;
    private int color_shengong;
    private int color_xiantian;
    private int color_dayun;
    private int color_liunian;
    private int color_taisuishalu;
    private int color_daxian;


    /**
     * Loaded from the dizhi string array resource; draw walks it in order and paints one cell per
     * entry.
     */
    private String[] allDiZhis;

    private SurfaceHolder mSurfaceHolder;

    /**
     * Colours are resolved once here, so every later draw uses these values. Registering the
     * callback is what makes surfaceCreated and surfaceChanged fire for this view.
     */
    public PaipanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = getResources();
        lineColor = resources.getColor(R.color.textcolor);
        color_shengong = resources.getColor(R.color.shengong);
        color_xiantian = resources.getColor(R.color.xiantian);
        color_dayun = resources.getColor(R.color.dayun);
        color_liunian = resources.getColor(R.color.liunian);
        color_taisuishalu = resources.getColor(R.color.taisuishalu);
        color_daxian = resources.getColor(R.color.daxian);
        allDiZhis = resources.getStringArray(R.array.dizhi);

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);

    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // The size is recorded before redrawing so the grid is laid out from the current
        // dimensions.
        initDrawData();
        if (mMingPanData != null) {
            draw(mMingPanData, mMarriagePower);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no chart stored yet, the new surface is only filled with a fixed light colour
        // rather than left unpainted.
        if(mMingPanData != null){
            draw(mMingPanData, mMarriagePower);
        }else{
            Canvas canvas = mSurfaceHolder.lockCanvas();
            canvas.drawColor(Color.parseColor("#e8e4e0"));
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public MingPanData.MingPanType getMingPanType() {
        return mMingPanType;
    }

    public void setMingPanType(MingPanData.MingPanType mMingPanType) {
        this.mMingPanType = mMingPanType;
    }

    private void initDrawData() {
        // Sizes are recorded only when the height exceeds the stored one. Starting from -1, the
        // first call always records them; a later call with an equal or smaller height keeps the
        // stored width and height.
        if (getHeight() > viewHeight) {
            viewHeight = getHeight();
            viewWidth = getWidth();
            linePaint.setColor(Color.RED);
            minTextSize = viewWidth / 32f;
        }
    }

    private void initAndDraw() {
        initDrawData();
    }


    public void draw(final MingPanData data, int marriagePower) {
        // Stored before the thread starts so the surface callbacks can repeat this draw later.
        mMingPanData = data;
        mMarriagePower = marriagePower;

        // Each call starts its own thread. Locking on the holder makes overlapping draws take
        // turns, so each locks, paints a full frame and posts it before the next begins.
        new Thread() {
            public void run() {
                synchronized (mSurfaceHolder) {
                    Canvas canvas = mSurfaceHolder.lockCanvas();
                    // No surface yet, or no more: surfaceCreated draws the stored chart when it comes.
                    if (canvas == null) {
                        return;
                    }
                    // drawLine must run first: it fills allRects and sets the text sizes that
                    // drawGongWei reads.
                    drawLine(canvas);
                    drawCenterInfo(mCenterRect, data, canvas);
                    // For each branch in resource order, the cell rectangle and the cell data are
                    // both looked up by the same string.
                    for (int i = 0; i < allDiZhis.length; i++) {
                        RectF rect = allRects.get(allDiZhis[i]);
                        GongWeiData itemGongWeiData = mMingPanData
                                .getGongWeiDataByDiZhi(allDiZhis[i]);
                        drawGongWei(rect, itemGongWeiData, canvas);
                    }
                    // Posting releases the canvas, so it has to follow every drawing call in this
                    // frame.
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
                super.run();
            }
        }.start();
    }

    private void drawLine(Canvas canvas) {
        // The whole canvas is filled before the grid is stroked so nothing from an earlier frame
        // shows through.
        canvas.drawColor(Color.WHITE);
        // The grid is four by four equal cells over the recorded size; an 800 by 1200 view gives
        // cells of 200 by 300.
        float item_width = viewWidth / 4f;
        float item_height = viewHeight / 4f;

        mCenterRect.bottom = 3 * item_height;
        mCenterRect.left = item_width;
        mCenterRect.right = 3 * item_width;
        mCenterRect.top = item_height;

        // 绘制背景，并且绘制中间部分的边框
        {
            // Text size is the smaller of cell width over 8 and cell height over 13, so eight
            // characters fit across a cell and thirteen rows fit down it. For 200 by 300 cells
            // that is 25 against 23.08, so 23.08, and the smaller label size becomes 15.38.
            float text_size_tmp = item_width / 8f;
            if (text_size_tmp > item_height / 13f) {
                text_size_tmp = item_height / 13f;
            }
            mTextSize = text_size_tmp;
            mGongWeiPaint.setTextSize(mTextSize);
            mXianTianNianXianSize = mTextSize * 2 / 3;
            linePaint.setColor(lineColor);
            linePaint.setStrokeWidth(2);
            linePaint.setStyle(Style.STROKE);

            // 绘制外圈12个宫位的矩形
            int index = 0;
            // The order matches the traversal below: column by column from the left, top to bottom
            // within each column, skipping the middle four cells. The left column therefore reads
            // 巳辰卯寅 downward, the top row 巳午未申, the bottom row 寅丑子亥 and the right column 申酉戌亥.
            String[] tempDiZhi = new String[]{"巳", "辰", "卯", "寅", "午", "丑",
                    "未", "子", "申", "酉", "戌", "亥"};
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    // i is the column and j the row; the skipped cells form the centre block held
                    // in mCenterRect.
                    if (i == 1 || i == 2) {
                        if (j == 1 || j == 2) {
                            continue;
                        }
                    }

                    float left = i * item_width;
                    float bottom = (j + 1) * item_height;
                    float right = (i + 1) * item_width;
                    float top = j * item_height;
                    RectF rect = new RectF(left, top, right, bottom);
                    // index only advances for cells that are kept, so it runs from 0 to 11 over
                    // the twelve names.
                    allRects.put(tempDiZhi[index], rect);
                    canvas.drawRect(rect, linePaint);
                    index++;
                }
            }
        }

        linePaint.setTextSize(minTextSize);
    }

    /**
     * 绘制中间区域顶部的年份栏，并记录可点击的范围
     *
     * @param canvas
     * @param item_width
     * @param item_height
     */
    private void drawCenterInfoClick(Canvas canvas, float item_width,
                                     float item_height) {
        float item_date_width;

        linePaint.setStyle(Style.FILL);
        linePaint.setColor(color_liunian);

        float current_year_h = item_height / 3;
        // 绘制底色
        canvas.drawRect(item_width, item_height, item_width * 3, item_height
                + current_year_h, linePaint);

        // 3个竖线
        item_date_width = item_width * 2 / 4.5f;
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(1);
        canvas.drawLine(item_width + item_date_width, item_height, item_width
                + item_date_width, item_height + current_year_h, linePaint);
        canvas.drawLine(item_width + item_date_width * 2, item_height,
                item_width + item_date_width * 2, item_height + current_year_h,
                linePaint);
        canvas.drawLine(item_width + item_date_width * 3, item_height,
                item_width + item_date_width * 3, item_height + current_year_h,
                linePaint);

        // 绘制白色底框
        float padding = item_width / 24f;
        linePaint.setStyle(Style.FILL);
        linePaint.setColor(Color.WHITE);
        canvas.drawRect(item_width + item_date_width + padding, item_height
                        + current_year_h / 4f, item_width + item_date_width * 2
                        - padding, item_height + current_year_h / 4f * 3f,
                linePaint);
        canvas.drawRect(item_width + item_date_width * 3 + padding, item_height
                        + current_year_h / 4f, item_width * 3
                        - padding, item_height + current_year_h / 4f * 3f,
                linePaint);

        // 绘制简介
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setAntiAlias(true);
        canvas.drawText(mMingPanData.getIntroduce(), (item_date_width * 3 + item_width + item_width * 3) / 2f, item_height / 6f + item_height + item_height / 24f, mTextPaint);

        // 可点击的范围
        preYearRect = new RectF(item_width, item_height,
                item_width + item_date_width, item_height + current_year_h);
        yearRect = new RectF(item_width + item_date_width, item_height,
                item_width + item_date_width * 2, item_height + current_year_h);
        nextYearRect = new RectF(item_width + item_date_width * 2, item_height,
                item_width + item_date_width * 3, item_height + current_year_h);
        liuNianDaYunRect = new RectF(item_width + item_date_width * 3,
                item_height, item_width * 3, item_height
                + current_year_h);

    }

    private void drawCenterInfo(RectF rectF, MingPanData mMingPanViewData,
                                Canvas canvas) {

        return;

    }

    /**
     * Cell layout: stars in columns from the right edge at the top, type-specific lists in columns
     * from the left edge, and three labels along the bottom edge. Every offset is a multiple of
     * text_height.
     */
    private void drawGongWei(RectF rect, GongWeiData gdata, Canvas canvas) {

        float x = rect.left;
        float y = rect.top;
        float w = rect.width();
        float h = rect.height();
        // The width of one wide character serves as both column width and row height, so each
        // glyph occupies a square slot.
        float text_height = mGongWeiPaint.measureText("天");
        mGongWeiPaint.setColor(Color.RED);
        mGongWeiPaint.setAntiAlias(true);
        // Alignment is reset here because the previous cell left the paint centre-aligned.
        mGongWeiPaint.setTextAlign(Align.LEFT);

        // 绘制星星信息
        float start_x, start_y_offset;
        Map<Integer, XingXingData> xingxings = gdata.getXingxings();
        // Keys are read as 0 through size-1 in order, so the map must hold consecutive integer
        // keys from 0.
        for (int i = 0; i < xingxings.size(); i++) {
            XingXingData xingData = xingxings.get(i);
            // Stars fill columns leftwards from the right edge, seven per band, and each band is
            // five rows tall. For i = 8, i % 7 = 1 gives the second column from the right and i /
            // 7 = 1 the second band, so start_x is x + w - 2 * text_height and the band begins at
            // y + 5 * text_height.
            start_x = x + w - (i % 7) * text_height - text_height;
            for (int j = 0; j < xingData.name.length(); j++) {
                // 绘制一个字符
                start_y_offset = ((i / 7) * 5 * text_height + y + j
                        * text_height);
                start_y_offset += text_height;
                mGongWeiPaint.setColor(xingData.bgcolor);
                // The square runs from 2 pixels below the top of the row to 3 pixels under the
                // baseline.
                canvas.drawRect(start_x, start_y_offset - text_height + 2,
                        start_x + text_height, start_y_offset + 3,
                        mGongWeiPaint);
                mGongWeiPaint.setColor(xingData.color);
                canvas.drawText(xingData.name.substring(j, j + 1), start_x,
                        start_y_offset, mGongWeiPaint);
            }

            // The descriptor sits on row 3 of the band, under the first two characters of the
            // name.
            if (xingData.descriptor != null) {
                mGongWeiPaint.setColor(Color.RED);
                start_y_offset = ((i / 7) * 5 * text_height + y + 3
                        * text_height);
                canvas.drawText(xingData.descriptor, start_x, start_y_offset,
                        mGongWeiPaint);
            }

            // Rows 4 and 5 of the band hold coloured markers, and which markers appear depends on
            // the cell type.
            switch (gdata.getType()) {
                case GongWei_XianTian:
                    // 先天四化,绘制底色,绘制白色字符
                    if (xingData.siHua != null) {
                        // These marker squares use mTextSize as their side, not text_height.
                        start_y_offset = ((i / 7) * 5 * text_height + y + 4
                                * text_height);
                        mGongWeiPaint.setColor(color_xiantian);
                        canvas.drawRect(start_x, start_y_offset - mTextSize,
                                start_x + mTextSize, start_y_offset + 3,
                                mGongWeiPaint);
                        mGongWeiPaint.setColor(Color.WHITE);
                        canvas.drawText(xingData.siHua, start_x,
                                start_y_offset, mGongWeiPaint);
                    }
                    break;
                case GongWei_LiuNian:

                    // 大运四化,绘制底色,绘制白色字符
                    if (xingData.daYunSiHua != null) {

                        start_y_offset = (((i / 7) * 5 * text_height + y + 4
                                * text_height));
                        mGongWeiPaint.setColor(color_dayun);
                        canvas.drawRect(start_x, start_y_offset - mTextSize,
                                start_x + mTextSize, start_y_offset + 3,
                                mGongWeiPaint);
                        mGongWeiPaint.setColor(Color.WHITE);
                        canvas.drawText(xingData.daYunSiHua, start_x,
                                start_y_offset, mGongWeiPaint);
                    }

                    // 流年四化
                    if (xingData.liuNianSiHua != null) {
                        start_y_offset = (((i / 7) * 5 * text_height + y + 5
                                * text_height));
                        mGongWeiPaint.setColor(color_liunian);
                        canvas.drawRect(start_x, start_y_offset - mTextSize,
                                start_x + mTextSize, start_y_offset + 3,
                                mGongWeiPaint);
                        mGongWeiPaint.setColor(Color.WHITE);
                        canvas.drawText(xingData.liuNianSiHua, start_x,
                                start_y_offset, mGongWeiPaint);
                    }
                    break;
                case GongWei_DaYun:
                    // 绘制先天四化
                    start_y_offset = ((i / 7) * 5 * text_height + y + 4 * text_height);
                    if (xingData.siHua != null) {
                        mGongWeiPaint.setColor(color_xiantian);
                        canvas.drawRect(start_x, start_y_offset - mTextSize,
                                start_x + mTextSize, start_y_offset + 3,
                                mGongWeiPaint);
                        mGongWeiPaint.setColor(Color.WHITE);
                        canvas.drawText(xingData.siHua, start_x,
                                start_y_offset, mGongWeiPaint);
                    }

                    // 绘制大运四化
                    if (xingData.daYunSiHua != null) {
                        start_y_offset += text_height;
                        mGongWeiPaint.setColor(color_dayun);
                        canvas.drawRect(start_x, start_y_offset - mTextSize,
                                start_x + mTextSize, start_y_offset + 3,
                                mGongWeiPaint);
                        mGongWeiPaint.setColor(Color.WHITE);
                        canvas.drawText(xingData.daYunSiHua, start_x,
                                start_y_offset, mGongWeiPaint);
                    }
                    break;
                default:
                    break;
            }
        }

        // 绘制太岁煞禄
        String[] liuNianArray = gdata.liuNianArray;
        float text_width = 0;
        switch (gdata.getType()) {
            case GongWei_XianTian:
            {
                float start_y;
                mGongWeiPaint.setColor(color_taisuishalu);
                mGongWeiPaint.setTextAlign(Align.LEFT);
                for (int i = 0; i < liuNianArray.length; i++) {
                    start_x = x + i * text_height;
                    for (int j = 0; j < liuNianArray[i].length(); j++) {
                        // For this type the first character's baseline is at y + 5 * text_height.
                        start_y = y + (j + 5) * text_height;
                        canvas.drawText(liuNianArray[i].substring(j, j + 1),
                                start_x, start_y, mGongWeiPaint);
                    }
                }

                // 绘制大限
                TextPaint testPiant = new TextPaint();
                testPiant.setAntiAlias(true);
                testPiant.setColor(color_daxian);
                testPiant.setTextSize(mXianTianNianXianSize);
                testPiant.setTextAlign(Align.CENTER);
                // The width of a seven-character sample at the smaller size reserves a left-hand
                // slot; the range label is centred in it, and the same width pushes the bottom
                // labels to the right.
                text_width = testPiant.measureText("100/100");
                canvas.drawText(gdata.daXian, x + text_width / 2, y + h - text_height / 2,
                        testPiant);
            }
                break;
            case GongWei_LiuNian:
                // 绘制流年太岁煞禄
                float start_y;
                mGongWeiPaint.setColor(color_taisuishalu);
                mGongWeiPaint.setTextAlign(Align.LEFT);
                for (int i = 0; i < liuNianArray.length; i++) {
                    start_x = x + i * text_height;
                    for (int j = 0; j < liuNianArray[i].length(); j++) {
                        // For this type the columns start one row lower, with the first baseline
                        // at y + 6 * text_height.
                        start_y = y + (j + 6) * text_height;
                        canvas.drawText(liuNianArray[i].substring(j, j + 1),
                                start_x, start_y, mGongWeiPaint);
                    }
                }

                // 绘制月份
                TextPaint testPiant = new TextPaint();
                testPiant.setAntiAlias(true);
                testPiant.setTextSize(mTextSize);
                testPiant.setTextAlign(Align.CENTER);
                // The width measured here sets both the centre of the month label and the
                // left-hand space kept clear for the bottom labels.
                text_width = testPiant.measureText("\ufffd????");
                testPiant.setColor(color_daxian);
                canvas.drawText(gdata.getMonth(), x + text_width / 2, y + h
                        - text_height / 4, testPiant);

                // 绘制流耀
                mGongWeiPaint.setTextAlign(Align.LEFT);
                Map<Integer, XingYaoData> yaos = gdata.getXingYaoDatas();
                // These items go into columns from the left starting at row 10, coloured by their
                // type; keys must again run from 0 to size-1.
                for (int i = 0, icount = yaos.size(); i < icount; i++) {
                    start_x = x + i * text_height;
                    XingYaoData xingYaoData = yaos.get(i);
                    xingYaoData.print();
                    if (xingYaoData.type == XingYaoData.XingYaoType.XingYao_LiuYao) {
                        mGongWeiPaint.setColor(color_liunian);
                    } else {
                        mGongWeiPaint.setColor(color_dayun);
                    }
                    String strXingYao = xingYaoData.shortName;
                    for (int j = 0; j < strXingYao.length(); j++) {
                        start_y = y + j * text_height + 10 * text_height;
                        canvas.drawText(strXingYao.substring(j, j + 1),
                                start_x, start_y, mGongWeiPaint);
                    }
                }

                // 绘制大运宫位
                String daYunGongWei = gdata.daYunGongWei;
                // Two highlighted columns span rows 9 to 11 at the right edge: the first from x +
                // w - text_height to x + w, and the one for liuNianGongWei directly to its left.
                // Right alignment at start_x keeps each glyph inside its coloured block.
                start_x = x + w;
                mGongWeiPaint.setColor(color_dayun);
                canvas.drawRect(start_x - text_height, y + 9 * text_height,
                        start_x, y + 11 * text_height, mGongWeiPaint);
                mGongWeiPaint.setColor(Color.WHITE);
                mGongWeiPaint.setTextAlign(Align.RIGHT);
                for (int j = 0; j < daYunGongWei.length(); j++) {
                    start_y = y + j * text_height + 10 * text_height;
                    // Lifting the baseline by a quarter row keeps the glyphs inside the coloured
                    // block.
                    start_y -= text_height / 4f;
                    canvas.drawText(daYunGongWei.substring(j, j + 1), start_x,
                            start_y, mGongWeiPaint);
                }

                // 绘制流年宫位
                String liuNianGongWei = gdata.liuNianGongWei;
                start_x = x + w - text_height;
                mGongWeiPaint.setColor(color_liunian);
                canvas.drawRect(start_x - text_height, y + 9 * text_height,
                        start_x, y + 11 * text_height, mGongWeiPaint);
                mGongWeiPaint.setColor(Color.WHITE);
                mGongWeiPaint.setTextAlign(Align.RIGHT);
                for (int j = 0; j < liuNianGongWei.length(); j++) {
                    start_y = y + j * text_height + 10 * text_height;
                    start_y -= text_height / 4f;
                    canvas.drawText(liuNianGongWei.substring(j, j + 1),
                            start_x, start_y, mGongWeiPaint);
                }
                break;
            // This type follows the same layout as the previous case, but draws the range label
            // instead of the month and has no second highlighted column.
            case GongWei_DaYun:
                // 绘制大运起止
                TextPaint tPaint = new TextPaint();
                tPaint.setAntiAlias(true);
                tPaint.setTextSize(mXianTianNianXianSize);
                tPaint.setTextAlign(Align.CENTER);
                tPaint.setColor(color_daxian);
                text_width = tPaint.measureText("100/100");
                canvas.drawText(gdata.daYun_Begin_End, x + text_width / 2, y + h
                        - text_height / 2, tPaint);

                // 绘制流耀
                mGongWeiPaint.setTextAlign(Align.LEFT);
                Map<Integer, XingYaoData> yaos2 = gdata.getXingYaoDatas();
                for (int i = 0, icount = yaos2.size(); i < icount; i++) {
                    start_x = x + i * text_height;
                    XingYaoData xingYaoData = yaos2.get(i);
                    if (xingYaoData.type == XingYaoData.XingYaoType.XingYao_LiuYao) {
                        mGongWeiPaint.setColor(color_liunian);
                    } else {
                        mGongWeiPaint.setColor(color_dayun);
                    }
                    String strXingYao = xingYaoData.shortName;
                    for (int j = 0; j < strXingYao.length(); j++) {
                        start_y = y + j * text_height + 10 * text_height;
                        canvas.drawText(strXingYao.substring(j, j + 1),
                                start_x, start_y, mGongWeiPaint);
                    }
                }

                // 绘制大运宫位
                daYunGongWei = gdata.daYunGongWei;
                start_x = x + w;
                mGongWeiPaint.setColor(color_dayun);
                canvas.drawRect(start_x - text_height, y + 9 * text_height,
                        start_x, y + 11 * text_height, mGongWeiPaint);
                mGongWeiPaint.setColor(Color.WHITE);
                mGongWeiPaint.setTextAlign(Align.RIGHT);
                for (int j = 0; j < daYunGongWei.length(); j++) {
                    start_y = y + j * text_height + 10 * text_height;
                    start_y -= text_height / 4f;
                    canvas.drawText(daYunGongWei.substring(j, j + 1), start_x,
                            start_y, mGongWeiPaint);
                }
                break;
            default:
                break;
        }

        // The width left after the left-hand slot is split into three equal slots, and each bottom
        // label is centred in one. For w = 200 and text_width = 60, span is 46.67 and the centres
        // are x + 83.3, x + 130 and x + 176.7; for any other type text_width stays 0, so each slot
        // is w / 3.
        float span = (w - text_width) / 3;
        mGongWeiPaint.setTextAlign(Align.CENTER);
        // isShengGong picks the shengong colour for the box behind the gongWei label; otherwise
        // the xiantian colour is used.
        if (gdata.isShengGong) {
            mGongWeiPaint.setColor(color_shengong);
        } else {
            mGongWeiPaint.setColor(color_xiantian);
        }
        mGongWeiPaint.setStyle(Style.FILL);
        // The box is two rows wide and one and a quarter rows tall, sits flush with the cell's
        // bottom edge and is centred on the first slot.
        canvas.drawRect(x + text_width + span / 2 - text_height, y + h
                        - text_height - text_height / 4, x + text_width + span / 2
                        + text_height, y + h,
                mGongWeiPaint);
        mGongWeiPaint.setColor(Color.WHITE);
        // The baseline sits a quarter row above the bottom edge, inside the box.
        canvas.drawText(gdata.gongWei, x + text_width + span / 2, y + h
                - text_height / 4, mGongWeiPaint);
        // The other two labels are drawn in black, centred in the second and third slots.
        mGongWeiPaint.setColor(Color.BLACK);
        canvas.drawText(gdata.changSheng, x + text_width + span / 2 + span, y
                + h - text_height / 4, mGongWeiPaint);
        canvas.drawText(gdata.tianGan_DiZhi, x + text_width + span / 2 + span
                * 2, y + h - text_height / 4, mGongWeiPaint);

        return;
    }

}
