package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circle-progress library's ArcProgress, which no registry serves: a gauge that
 * draws an arc filled in proportion to progress over max, the value in its middle and the bottom
 * text under it. Only the members the app calls.
 */
public class ArcProgress extends View {
	private int mProgress = 0;
	private int mMax = 100;
	private String mBottomText = "";
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void setMax(int max) {
		if (max > 0)
			mMax = max;
		invalidate();
	}

	public void setBottomText(String bottomText) {
		mBottomText = bottomText;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getWidth() / 12f;
		mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawArc(mOval, 135, 270, false, mPaint);
		mPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		canvas.drawArc(mOval, 135, 270f * Math.min(mProgress, mMax) / mMax, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getHeight() / 5f);
		canvas.drawText(String.valueOf(mProgress), getWidth() / 2f, getHeight() / 2f, mPaint);
		mPaint.setTextSize(getHeight() / 9f);
		canvas.drawText(mBottomText, getWidth() / 2f, getHeight() - stroke, mPaint);
	}
}
