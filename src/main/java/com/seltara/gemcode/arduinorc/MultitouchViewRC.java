/*
 * Draws one on-screen joystick in portrait, or two side by side in landscape, and turns multitouch
 * drags into knob positions for the hosting MainActivity. onSizeChanged fixes the orientation, the
 * pad radius and each pad's centre. onTouchEvent tracks each finger as a PointF keyed by pointer
 * id, moves a pad's knob only while its finger stays near that pad's centre, and reports knob,
 * centre and radius through HandleJoyPadMove. Every touch event ends in invalidate, so onDraw
 * repaints pads, knobs, finger markers and the distance and speed values it pulls from the
 * activity.
 */
package com.seltara.gemcode.arduinorc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * The view must be hosted in a MainActivity, because touch handling and drawing cast getContext()
 * to it, which throws ClassCastException otherwise.
 */
public class MultitouchViewRC extends View {

    /**
     * Live fingers keyed by pointer id. Each value is the finger's last accepted position, and it
     * may also be the very object a knob field points at, so updating it moves that knob.
     */
    private SparseArray<PointF> mActivePointers;
    private Paint mPaint;
    private Paint textPaint;
    private Paint textPaint2;

    /**
     * Pad radius in pixels. It sizes the drawn disc and, reduced by SIZES, the movement gate in
     * onTouchEvent.
     */
    private float  mRadius;
    /**
     * Radius of knob and finger marker circles, and the corner radius of the pad squares.
     */
    private static final int SIZE       = 60;
    /**
     * Margin taken off mRadius for the gate, so a knob centre can get no closer than 30 px to the
     * pad radius along either axis.
     */
    private static final int SIZES      = 30;
    /**
     * Small text size and the unit for text rows; the large text is twice this.
     */
    private static final int RECT_SIZE  = 20;
    private static final int TextOffset = 20;

    /**
     * Current knob positions. After a drag, each of these holds the same PointF that is stored in
     * mActivePointers, not a copy.
     */
    private PointF mJoy = new PointF();
    private PointF mJoyLeft = new PointF();
    private PointF mJoyRight = new PointF();

    /**
     * Pad centres. onSizeChanged points these at the same objects as the knob fields. They stay
     * fixed only because a drag replaces the knob reference instead of writing into the shared
     * object.
     */
    private PointF mInitJoy = new PointF();
    private PointF mInitJoyLeft = new PointF();
    private PointF mInitJoyRight = new PointF();

    // Colors для рисования маркера касания
    // (по номеру касания)
    private int[] colors = { Color.BLUE, Color.GREEN, Color.MAGENTA,
                             Color.BLACK, Color.CYAN, Color.GRAY, Color.RED,
                             Color.DKGRAY, Color.LTGRAY, Color.YELLOW };

    /**
     * Telemetry copied from MainActivity at the start of every draw.
     */
    private int iDistance = 0;
    private int iSpeed = 0;

    private int viewWidth;
    private int viewHeight;

    public MultitouchViewRC(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    private void initView() {

        // частицы, за которыми мы следим
        // размер его будет == количеству касаний
        mActivePointers = new SparseArray<PointF>();

        // Настраиваем "кисть" для рисования маркеров касания
        mPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Маленький текст для сообщений
        textPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(RECT_SIZE);

        // Большой текст для сообщений
        textPaint2 = new Paint (Paint.ANTI_ALIAS_FLAG);
        textPaint2.setTextSize(RECT_SIZE*2);

    }
    /**
     * Returns true for every action, so the view keeps receiving the rest of each gesture after
     * ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // получаем индекс события, которое привело к посылке
        int pointerIndex = event.getActionIndex();
        // получаем id касания
        int pointerId = event.getPointerId(pointerIndex);
        // получаем тип совершившегося события
        // и сравниваем с различными вариантами
        int maskedAction = event.getActionMasked();

        switch (maskedAction) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Есть новое нажатие,
                // добавляем его по
                // индексу - pointerId
                PointF f = new PointF();
                f.x = event.getX(pointerIndex);
                f.y = event.getY(pointerIndex);
                // A new finger is only recorded here. Its knob does not jump to it until the first
                // move, and no callback is sent.
                mActivePointers.put(pointerId, f);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // любое количество касаний (может быть 1)
                for (int size = event.getPointerCount(), i = 0; i < size; i++) {
                    PointF point = mActivePointers.get(event.getPointerId(i));
                    // Ids with no stored entry, such as fingers left over after a cancel cleared
                    // the map, are skipped.
                    if (point != null) {
                        // для всех указателей проверяем, изменилось ли их положение
                        // найдем указатель, привязанный к id и сохраним его координаты
                        if (viewWidth < viewHeight) {

                            boolean bCheck = Math.abs(event.getX(i) - mInitJoy.x) > mRadius - SIZES;
                            if (bCheck)
                                continue;

                            bCheck = Math.abs(event.getY(i) - mInitJoy.y) > mRadius - SIZES;
                            if (bCheck)
                                continue;

                        } else {

                            // In landscape the pad is chosen by the finger's previous accepted x,
                            // so a finger that lands outside a gate is never accepted and never
                            // changes sides.
                            if (point.x < viewWidth / 2) {

                                boolean bCheck = Math.abs(event.getX(i) - mInitJoyLeft.x) > mRadius - SIZES;
                                if (bCheck)
                                    continue;

                                bCheck = Math.abs(event.getY(i) - mInitJoyLeft.y) > mRadius - SIZES;
                                if (bCheck)
                                    continue;

                            } else {

                                boolean bCheck = Math.abs(event.getX(i) - mInitJoyRight.x) > mRadius - SIZES;
                                if (bCheck)
                                    continue;

                                bCheck = Math.abs(event.getY(i) - mInitJoyRight.y) > mRadius - SIZES;
                                if (bCheck)
                                    continue;

                            }

                        }

                        point.x = event.getX(i);
                        point.y = event.getY(i);

                        // Handle Joy Pad movies
                        if (viewWidth < viewHeight) {

                            // Assigning the reference binds the knob to this finger. Later moves
                            // then update the knob through the map entry, and the release branch
                            // can recognise the finger by identity.
                            mJoy = point;
                            ((MainActivity)getContext()).HandleJoyPadMove(mJoy, mInitJoy, mRadius);

                        } else {

                            if (point.x < viewWidth / 2) {

                                mJoyLeft = point;

                            } else {

                                mJoyRight = point;

                            }

                            ((MainActivity)getContext()).HandleJoyPadMove(mJoyLeft, mJoyRight, mInitJoyLeft, mInitJoyRight, mRadius);

                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {

                // Отпущенное касание убираем, джойстик возвращаем в центр
                // Only the pad that this pointer steered, the one whose knob is its stored
                // PointF, is recentred.
                PointF f = mActivePointers.get(pointerId);
                // f is null for an id that was never stored; the identity checks below then fail
                // and no knob is moved.
                mActivePointers.remove(pointerId);
                // A cancel ends the gesture for every pointer.
                if (maskedAction == MotionEvent.ACTION_CANCEL)
                    mActivePointers.clear();

                // The activity is told the knob state after every release, even when the released
                // finger steered no pad.
                if (viewWidth < viewHeight) {

                    // The pad is recentred by writing into the released finger's PointF, which the
                    // knob still references.
                    if (f == mJoy) {
                        mJoy.x = viewWidth/2;
                        mJoy.y = viewHeight/2;
                    }
                    ((MainActivity)getContext()).HandleJoyPadMove(mJoy, mInitJoy, mRadius);

                } else {

                    if (f == mJoyLeft) {

                        // The left centre is a quarter of the width across; for 1920x1080 it is
                        // (480, 540), and the right one is (1440, 540).
                        mJoyLeft.x = viewWidth/4;
                        mJoyLeft.y = viewHeight/2;

                    } else if (f == mJoyRight) {

                        mJoyRight.x = viewWidth/2 + viewWidth/4;
                        mJoyRight.y = viewHeight/2;

                    }

                    ((MainActivity)getContext()).HandleJoyPadMove(mJoyLeft, mJoyRight, mInitJoyLeft, mInitJoyRight, mRadius);

                }

                break;

            }

        }

        // Redraws after every action, including the ones the switch ignores.
        invalidate();
        return true;

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // получаем данные от вышестоящей активити
        if(getContext() != null) {

            // The values are read only while drawing, so new ones appear only when something
            // invalidates the view, such as a touch here.
            iDistance = ((MainActivity)getContext()).mDistance;
            iSpeed = ((MainActivity)getContext()).mSpeed;

        }

        // One Paint is recoloured for each layer, so the drawing order decides what covers what:
        // squares, pad discs, crosshairs, knobs, then finger markers on top.
        mPaint.setColor(Color.GRAY);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // RECT

        boolean bRect = false;

        if (viewWidth < viewHeight)
            bRect = true;

        // The squares reach TextOffset beyond the disc; with mRadius 432 that is a 452 px
        // half-side.
        float fRectOffset = mRadius+TextOffset;

        if (bRect) {

            canvas.drawRoundRect(mInitJoy.x - fRectOffset, mInitJoy.y - fRectOffset, mInitJoy.x +
                    fRectOffset, mInitJoy.y + fRectOffset, SIZE, SIZE, mPaint);

        } else {

            // Draw RECs
            canvas.drawRoundRect(mInitJoyLeft.x - fRectOffset, mInitJoyLeft.y -  fRectOffset,
                                 mInitJoyLeft.x + fRectOffset, mInitJoyLeft.y + fRectOffset, SIZE, SIZE, mPaint);

            canvas.drawRoundRect(mInitJoyRight.x - fRectOffset, mInitJoyRight.y -  fRectOffset,
                                 mInitJoyRight.x + fRectOffset, mInitJoyRight.y + fRectOffset, SIZE, SIZE, mPaint);
        }

        // JOYPAD

        mPaint.setColor(Color.DKGRAY);
        if (bRect)
            canvas.drawCircle(viewWidth/2, viewHeight/2, mRadius, mPaint);
        else {

            canvas.drawCircle(viewWidth/4, viewHeight/2, mRadius, mPaint);
            canvas.drawCircle(viewWidth/2 + viewWidth/4, viewHeight/2, mRadius, mPaint);

        }

        // PLUS

        mPaint.setColor(Color.BLACK);
        if (bRect) {

            // The crosshair arms reach 10 px past the square. The horizontal arms use viewHeight /
            // 2, which equals the centre y set in onSizeChanged.
            canvas.drawLine(mInitJoy.x - (mRadius + TextOffset) - 10, viewHeight / 2, mInitJoy.x + (mRadius + TextOffset) + 10, viewHeight / 2, mPaint);
            canvas.drawLine(viewWidth / 2, mInitJoy.y - (mRadius + TextOffset) - 10, viewWidth / 2, mInitJoy.y + (mRadius + TextOffset) + 10, mPaint);

        }  else {

            canvas.drawLine(mInitJoyLeft.x - (mRadius + TextOffset) - 10, viewHeight / 2, mInitJoyLeft.x + (mRadius + TextOffset) + 10, viewHeight / 2, mPaint);
            canvas.drawLine(viewWidth / 4, mInitJoyLeft.y - (mRadius + TextOffset) - 10, viewWidth / 4, mInitJoyLeft.y + (mRadius + TextOffset) + 10, mPaint);
            canvas.drawLine(mInitJoyRight.x - (mRadius + TextOffset) - 10, viewHeight / 2, mInitJoyRight.x + (mRadius + TextOffset) + 10, viewHeight / 2, mPaint);
            canvas.drawLine(viewWidth / 2 + viewWidth / 4, mInitJoyRight.y - (mRadius + TextOffset) - 10, viewWidth / 2 + viewWidth / 4, mInitJoyRight.y + (mRadius + TextOffset) + 10, mPaint);

        }

        // JOY

        mPaint.setColor(Color.BLUE);

        if (bRect)
            canvas.drawCircle(mJoy.x, mJoy.y, SIZE, mPaint);
        else {

            canvas.drawCircle(mJoyLeft.x, mJoyLeft.y, SIZE, mPaint);
            canvas.drawCircle(mJoyRight.x, mJoyRight.y, SIZE, mPaint);

        }

        // TOUCH MARKERS

        int size = mActivePointers.size();
        for (int i = 0; i < size; i++) {
            PointF point = mActivePointers.valueAt(i);
            // The colour follows the marker's position in the map, which is ordered by pointer id,
            // and cycles through the first nine entries of colors.
            if (point != null)
                mPaint.setColor(colors[i%9]);

            canvas.drawCircle(point.x, point.y, SIZE, mPaint);
        }

        // TEXT

        if (bRect) {

            // Portrait puts distance near a quarter of the width and speed near three quarters,
            // with labels at y 40 and values at y 80.
            canvas.drawText("Distance (m):", viewWidth / 4 - TextOffset - TextOffset, 2*RECT_SIZE, textPaint);
            canvas.drawText("" + iDistance, viewWidth / 4 - TextOffset, 4 * RECT_SIZE, textPaint2);
            canvas.drawText("Speed (m/s):", viewWidth * 3 / 4 - TextOffset, 2 * RECT_SIZE, textPaint);
            canvas.drawText("" + iSpeed, viewWidth * 3 / 4, 4 * RECT_SIZE, textPaint2);

        } else {

            // Landscape stacks both readouts in the middle column between the two pads: distance
            // at the top and speed from mid-height.
            canvas.drawText("Distance (m):", viewWidth / 2 - TextOffset - TextOffset, 2*RECT_SIZE, textPaint);
            canvas.drawText("" + iDistance, viewWidth / 2 - TextOffset - TextOffset, 6 * RECT_SIZE, textPaint2);
            canvas.drawText("Speed (m/s):", viewWidth / 2 - TextOffset - TextOffset, viewHeight / 2, textPaint);
            canvas.drawText("" + iSpeed, viewWidth / 2 - TextOffset - TextOffset, viewHeight / 2 + 4 * RECT_SIZE, textPaint2);

        }

    }

    /**
     * All geometry that the touch gate and onDraw use comes from here. In landscape mInitJoy is
     * not set, and in portrait the left and right centres are not set.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = getWidth();
        viewHeight = getHeight();

        if (viewWidth < viewHeight) {

            // The radius is 40% of the shorter side, with viewWidth/2 done in integer division; a
            // 1080 px width gives 540 - 108.0 = 432.
            mRadius = (float)(viewWidth/2 - viewWidth*0.1);

            mJoy.x = viewWidth/2;
            mJoy.y = viewHeight/2;

            // The centre is aliased, not copied, so until the first drag both names refer to one
            // object.
            mInitJoy = mJoy;

        } else {

            mRadius = (float)(viewHeight/2 - viewHeight*0.1);

            mJoyLeft.x = viewWidth/4;
            mJoyLeft.y = viewHeight/2;

            mJoyRight.x = viewWidth/2 + viewWidth/4;
            mJoyRight.y = viewHeight/2;

            mInitJoyLeft = mJoyLeft;
            mInitJoyRight = mJoyRight;

        }

    }

}
