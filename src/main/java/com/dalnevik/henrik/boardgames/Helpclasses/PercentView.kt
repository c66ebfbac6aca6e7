/*
 * Draws a pie-style indicator: a white full disc, a green wedge sweeping clockwise from twelve
 * o'clock for the fraction, then a black outline ring. Every constructor calls initPaints, so
 * paints and rectangles are built once and reused on each draw; setPercentage stores the fraction
 * and triggers a redraw.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.dalnevik.henrik.fiveinarow.R

class PercentView : View {

    /**
     * Holds a fraction, not a percent: setPercentage(50f) stores 0.5, which sweeps 180 degrees.
     * Assigning this property directly does not call invalidate.
     */
    var percent: Float = 0.toFloat()
    lateinit var paint: Paint
    lateinit var bgpaint: Paint
    lateinit var strokePaint: Paint
    lateinit var rect: RectF
    lateinit var strokeRect: RectF

    constructor(context: Context) : super(context) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initPaints()
    }

    private fun initPaints() {

        paint = Paint()
        paint.color = context.resources.getColor(R.color.green_profile)
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL

        bgpaint = Paint()
        bgpaint.color = context.resources.getColor(R.color.white)
        bgpaint.isAntiAlias = true
        bgpaint.style = Paint.Style.FILL

        strokePaint = Paint()
        strokePaint.color = context.resources.getColor(R.color.black)
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 2f

        rect = RectF()
        strokeRect = RectF()

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The view is drawn as a square circle based on its width
        val left = 0
        val right = left + width
        val top = 0

        // Bottom reuses right, so the bounds are width by width; a 200-wide view draws a 200 by
        // 200 disc whatever its height.
        rect.set(left.toFloat(), top.toFloat(), right.toFloat(), right.toFloat())
        canvas.drawArc(rect, -90f, 360f,
                true, bgpaint)

        if (percent != 0f) {
            canvas.drawArc(rect, -90f, 360 * percent,
                    true, paint)
        }

        // Insetting by 1, half the 2-pixel stroke, keeps the outline inside the view.
        strokeRect.set(left + 1f, top + 1f, right - 1f, right - 1f)
        canvas.drawArc(strokeRect, -90f, 360f,
                false, strokePaint)

    }

    fun setPercentage(percent: Float) {
        this.percent = percent / 100
        this.invalidate()
    }
}
