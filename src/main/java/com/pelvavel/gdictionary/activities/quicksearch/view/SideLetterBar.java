/*
 * Draws a column of equal-height letter cells and turns vertical touches into letter picks.
 * onTouchEvent maps the touch's y to a cell index, stores it in choose and redraws, and onDraw
 * shows the cell at choose in bold. Lifting or cancelling the touch resets choose to -1, so no
 * cell stays bold.
 */
package com.pelvavel.gdictionary.activities.quicksearch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvavel.gdictionary.rc.R;

/**
 * A vertical bar of letters: "A-Z" (no letter) first, then the Russian alphabet. Touching or
 * sliding over a letter reports it once to the listener.
 */
public class SideLetterBar extends View {

    private static final String[] LETTERS = {"A-Z",
            "\u0410", "\u0411", "\u0412", "\u0413", "\u0414", "\u0415", "\u0401", "\u0416", "\u0417", "\u0418", "\u0419",
            "\u041A", "\u041B", "\u041C", "\u041D", "\u041E", "\u041F", "\u0420", "\u0421", "\u0422", "\u0423", "\u0424",
            "\u0425", "\u0426", "\u0427", "\u0428", "\u0429", "\u042A", "\u042B", "\u042C", "\u042D", "\u042E", "\u042F"};

    public interface OnTouchLetterListener {
        void onTouchLetter(String letter);
    }

    private OnTouchLetterListener onTouchLetterListener;

    /**
     * Index of the cell under the finger, or -1 when none is touched. It also keeps the same
     * letter from being reported twice during one slide.
     */
    private int choose = -1;

    private Paint paint = new Paint();

    public SideLetterBar(Context context) {
        super(context);
    }

    public SideLetterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchLetterListener(OnTouchLetterListener onTouchLetterListener) {
        this.onTouchLetterListener = onTouchLetterListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All 34 cells share the height equally: a 680-pixel view gives 20-pixel cells.
        float cellHeight = getHeight() * 1f / LETTERS.length;
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.mainColor));
        // Text is 80% of the cell height, capped at 45% of the view width.
        paint.setTextSize(Math.min(cellHeight * 0.8f, getWidth() * 0.45f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setFakeBoldText(i == choose);
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            // Example: with a 20-pixel cell, text size 16 and i = 1, the baseline is 20 + (20 +
            // 16) / 2 = 38, two pixels above the cell's bottom edge at 40.
            float y = cellHeight * i + (cellHeight + paint.getTextSize()) / 2;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: in a 680-pixel view, y = 45 gives 45 / 680 * 34 = 2.25, which truncates to cell
        // 2. A y below the view's bottom gives 34 or more, and the range check drops it.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    if (onTouchLetterListener != null) {
                        onTouchLetterListener.onTouchLetter(LETTERS[index]);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                invalidate();
                break;
        }
        // Returning true keeps the later move and up events coming to this view.
        return true;
    }
}
