/*
 * Spins a view about its vertical axis: each frame interpolates an angle between the two given
 * degrees and writes a camera Y rotation, centred on the pivot, into the frame's matrix.
 */
package com.dalnevik.henrik.boardgames.Reversi

import android.graphics.Camera
import android.view.animation.Animation
import android.view.animation.Transformation

class FlipAnimation(private val fromDegrees: Float, private val toDegrees: Float,
                    private val pivotX: Float, private val pivotY: Float) : Animation() {
    lateinit var camera: Camera

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        camera = Camera()
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime

        val matrix = t.matrix
        camera.save()
        camera.rotateY(degrees)
        camera.getMatrix(matrix)
        camera.restore()

        // Moving the pivot to the origin first and back afterwards makes the rotation turn about
        // the pivot, not the view's top-left corner.
        matrix.preTranslate(-pivotX, -pivotY)
        matrix.postTranslate(pivotX, pivotY)
    }
}
