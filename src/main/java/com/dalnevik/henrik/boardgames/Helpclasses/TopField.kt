/*
 * A two-player header bar, inflated from the topfield layout, that shows each side's avatar, name,
 * optional flag and points, and a colour-count badge. It also runs a turn clock made of a
 * CountDownTimer and an ObjectAnimator that drains the active player's progress bar over the same
 * duration. player1turn, timer, timerRunning and timeAnimation are shared by startTurnTimer,
 * setTurn, stopTimer and showWinner. When a countdown expires while timerRunning is still set, the
 * host ActivityGame is told the other player won. The host context must be an ActivityBaseNew for
 * player defaults and an ActivityGame for the timer methods.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.getBackgroundColor
import com.dalnevik.henrik.boardgames.getHowToPlayRes
import com.dalnevik.henrik.boardgames.getOpponentCount
import com.dalnevik.henrik.boardgames.getPlayer1Name
import com.dalnevik.henrik.boardgames.getPlayer2Icon
import com.dalnevik.henrik.boardgames.getPlayer2Name
import com.dalnevik.henrik.boardgames.setVisible
import com.dalnevik.henrik.fiveinarow.R

class TopField(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Whose turn is shown. isLocalTurn, getOpponentExtraTime and the countdown's onFinish read it
     * at call time; startTurnTimer and setTurn write it.
     */
    var player1turn = true
    var timer: CountDownTimer? = null
    /**
     * Guard read in onFinish. startTurnTimer sets it, and stopTimer and showWinner clear it, so
     * only a countdown still marked running can declare a winner.
     */
    var timerRunning = false

    init {
        // Inflating with this as root attaches the layout's children to this LinearLayout, which
        // is what lets every later findViewById find them.
        inflate(context, R.layout.topfield, this)
        // Both panels start white; showWinner repaints them with the same stroke and radius but
        // win, lose or draw fills.
        findViewById<View>(R.id.v_p1_background).applyRoundedBorder(
            strokeWidthDp = 6,
            strokeColorRes = R.color.darkBlack,
            cornerRadiusDp = 45,
            fillColorRes = R.color.white
        )
        findViewById<View>(R.id.v_p2_background).applyRoundedBorder(
            strokeWidthDp = 6,
            strokeColorRes = R.color.darkBlack,
            cornerRadiusDp = 45,
            fillColorRes = R.color.white
        )
        // With all defaults, the call casts context to ActivityBaseNew, which throws
        // ClassCastException otherwise. Init blocks run in textual order, so this runs before
        // timeAnimation is initialised and must not touch it.
        updatePlayers()

    }

    // Overloaded constructors
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Starts as a target-less animator that is not running, so the isRunning checks are false
     * until startTurnTimer replaces it.
     */
    var timeAnimation =
        ObjectAnimator()
        private set
    /**
     * Public alias of timeAnimation whose setter bypasses the private setter.
     */
    var animation: ObjectAnimator
        get() = timeAnimation
        set(value) {
            timeAnimation = value
        }

    /**
     * Defaults are evaluated on each call from the current game. Flag and points views are written
     * only when their argument is non-null, so null keeps what is shown and never hides a flag; a
     * null border skips restyling that avatar.
     */
    fun updatePlayers(
        p1Profile: Int = R.drawable.ic_profile,
        p1ColorBackground: Int = (context as ActivityBaseNew).gameSettings.currentGame.getPlayer1Icon(),
        p1Name: String = (context as ActivityBaseNew).gameSettings.currentGame.getPlayer1Name(),
        p1FlagDrawable: Int? = null,
        p1LabelPoints: String? = null,
        p2Profile: Int = R.drawable.ic_profile,
        p2ColorBackground: Int = (context as ActivityBaseNew).gameSettings.currentGame.getPlayer2Icon(),
        p2Name: String = (context as ActivityBaseNew).gameSettings.currentGame.getPlayer2Name(),
        p2FlagDrawable: Int? = null,
        p2LabelPoints: String? = null,
        p1Border: Int? = (context as ActivityBaseNew).gameSettings.currentGame.getBackgroundColor(),
        p2Border: Int? = (context as ActivityBaseNew).gameSettings.currentGame.getBackgroundColor()
    ) {
        val imgProfile1: ImageView = findViewById(R.id.img_player1)
        val imgProfile2: ImageView = findViewById(R.id.img_player2)
        imgProfile1.setImageResource(p1Profile)
        imgProfile2.setImageResource(p2Profile)

        val txtPlayer1Name: TextView = findViewById(R.id.txt_player1)
        txtPlayer1Name.text = p1Name

        p1FlagDrawable?.let {
            findViewById<ImageView>(R.id.img_flag_player1).setImageResource(it)
            findViewById<ImageView>(R.id.img_flag_player1).visibility = View.VISIBLE
        }
        p2FlagDrawable?.let {
            findViewById<ImageView>(R.id.img_flag_player2).setImageResource(it)
            findViewById<ImageView>(R.id.img_flag_player2).visibility = View.VISIBLE
        }
        p1LabelPoints?.let {
            // Points are wrapped in parentheses, e.g. "120" is shown as "(120)".
            findViewById<TextView>(R.id.txt_points_player1).text = "($it)"
        }
        p2LabelPoints?.let {
            findViewById<TextView>(R.id.txt_points_player2).text = "($it)"
        }
        p1Border?.let {
            imgProfile1.applyRoundedBorder(
                strokeWidthDp = 6,
                strokeColorRes = R.color.darkBlack,
                cornerRadiusDp = 100,
                fillColorRes = it
            )
        }
        p2Border?.let {
            imgProfile2.applyRoundedBorder(
                strokeWidthDp = 6,
                strokeColorRes = R.color.darkBlack,
                cornerRadiusDp = 100,
                fillColorRes = it
            )
        }

        val txtPlayer2Name: TextView = findViewById(R.id.txt_player2)
        txtPlayer2Name.text = p2Name

        // This badge is a TextView whose text comes from setColorCounts; the colour argument is a
        // drawable resource used as its background.
        val tvP1ColorCount: TextView = findViewById(R.id.img_color_player1)
        tvP1ColorCount.background = ContextCompat.getDrawable(context, p1ColorBackground)

        val tvP2ColorCount: TextView = findViewById(R.id.img_color_player2)
        tvP2ColorCount.background = ContextCompat.getDrawable(context, p2ColorBackground)

    }

    /**
     * Order matters: player1turn is set before getOpponentExtraTime reads it, and the old
     * animation is cancelled before a new one replaces it. When animateColor is false, the panel
     * opacity stays as it was.
     */
    fun startTurnTimer(player1Turn: Boolean, turnTime: Long, animateColor: Boolean = true) {
        findViewById<ProgressBar>(R.id.pbTimep1).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.pbTimep2).visibility = View.VISIBLE
        player1turn = player1Turn
        if (animateColor) {
            setTurn(player1turn)
        }

        // Listeners are removed first so that cancelling does not deliver end or cancel callbacks
        // to anything attached through the animation setter.
        if (timeAnimation.isRunning) {
            timeAnimation.removeAllListeners()
            timeAnimation.cancel()
        }
        // The active bar animates its progress from 1000 to 0, and the idle bar is set back to
        // 1000.
        if (player1Turn) {
            timeAnimation =
                ObjectAnimator.ofInt(findViewById<ProgressBar>(R.id.pbTimep1), "progress", 1000, 0)
            findViewById<ProgressBar>(R.id.pbTimep2).progress = 1000
        } else {
            timeAnimation =
                ObjectAnimator.ofInt(findViewById<ProgressBar>(R.id.pbTimep2), "progress", 1000, 0)
            findViewById<ProgressBar>(R.id.pbTimep1).progress = 1000
        }

        // Multiplayer - different speed for player & opponent
        val time = turnTime + getOpponentExtraTime()

        // Any earlier countdown is cancelled so that only one can call showWinner.
        timer?.cancel()
        // Set before the countdown exists, so the onFinish guard passes unless stopTimer or
        // showWinner runs first.
        timerRunning = true
        // Ticks about every 1000 ms. For example, turnTime 20000 on a turn where
        // getOpponentExtraTime is 4000 gives time 24000.
        timer = object : CountDownTimer(time, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // The clock sound only plays in the last 8000 ms, and only while isLocalTurn()
                // is true for the current turn.
                if (millisUntilFinished <= 8000 && isLocalTurn()) {
                    (context as ActivityGame).playSound("clock")
                }
            }

            // The side whose time ran out loses: player1turn true gives Winner.PLAYER2. The flag
            // is read at expiry, so a setTurn call after starting would change the loser.
            override fun onFinish() {
                if (timerRunning) {
                    (context as ActivityGame).showWinner(
                        if (player1turn) Winner.PLAYER2
                        else Winner.PLAYER1
                    )
                }
            }
        }.also { timer -> timer.start() }
        // The same duration keeps the bar and the countdown ending together.
        // DecelerateInterpolator drains the bar fast at first, so its fill is not proportional to
        // the time left.
        timeAnimation.duration = time
        timeAnimation.interpolator = DecelerateInterpolator()
        timeAnimation.start()

    }

    /**
     * True when the turn belongs to this device's side: isPlayer2 false and player1turn true gives
     * true, and isPlayer2 true with player1turn false does too.
     */
    fun isLocalTurn() =
        ((context as ActivityGame).isPlayer2() && !player1turn) ||
                (!(context as ActivityGame).isPlayer2() && player1turn)


    /**
     * The flag is cleared before cancel so a countdown cannot report a winner; timeAnimation is
     * left as it is, so the bar keeps its own course.
     */
    fun stopTimer() {
        timerRunning = false
        timer?.cancel()
    }

    /**
     * The active side is drawn at full opacity and the other at 0.5. It also updates player1turn,
     * which the running countdown reads when it finishes.
     */
    fun setTurn(player1Turn: Boolean) {
        if (player1Turn) {
            player1turn = true
            findViewById<ConstraintLayout>(R.id.player1content).alpha = 1f
            findViewById<ConstraintLayout>(R.id.player2content).alpha = 0.5f
        } else {
            player1turn = false
            findViewById<ConstraintLayout>(R.id.player2content).alpha = 1f
            findViewById<ConstraintLayout>(R.id.player1content).alpha = 0.5f
        }
    }


    /**
     * Both strings are written as-is to the two badge TextViews.
     */
    fun setColorCounts(p1count: String, p2count: String) {
        findViewById<TextView>(R.id.img_color_player1).text = p1count
        findViewById<TextView>(R.id.img_color_player2).text = p2count
    }


    /**
     * Only player 1's badge is affected: its visibility follows the flag and its text turns dark
     * black.
     */
    fun highlightPlayer1(showP1Remaining: Boolean) {

        findViewById<TextView>(R.id.img_color_player1).setVisible(showP1Remaining)
        findViewById<TextView>(R.id.img_color_player1).setTextColor(
            ContextCompat.getColor(
                context, R.color.darkBlack
            )
        )

    }

    /**
     * INVISIBLE keeps player 2's layout space, so player 1's content does not shift.
     */
    fun hidePlayer2Content() {
        findViewById<TextView>(R.id.img_color_player1).setTextColor(
            ContextCompat.getColor(
                context, R.color.darkBlack
            )
        )
        findViewById<ConstraintLayout>(R.id.player2content).visibility = View.INVISIBLE
    }

    /**
     * Returns whatever text is displayed, e.g. "You" after showCpuOpponent.
     */
    fun getPlayer1Name(): String {
        return findViewById<TextView>(R.id.txt_player1).text.toString()
    }


    fun getPlayer2Name(): String {
        return findViewById<TextView>(R.id.txt_player2).text.toString()
    }

    /**
     * Only player 2 gives -300, and any other value gives +300. For example, player 2, amount 15,
     * negative shows "-15" in red, which after 700 ms fades, shrinks to zero and slides by -300
     * px.
     */
    fun setScoreChange(player: Int, amount: Int, positiveChange: Boolean) {

        // Alpha is restored here because the previous run faded it to 0.
        findViewById<TextView>(R.id.txt_point_animator).alpha = 1f


        val text = if (positiveChange) "+" else "-"
        val color = if (positiveChange) R.color.green else R.color.red

        val translation = if (player == 2) -300f else 300f

        findViewById<TextView>(R.id.txt_point_animator).setTextColor(
            ContextCompat.getColor(
                context, color
            )
        )
        findViewById<TextView>(R.id.txt_point_animator).text = text.plus(amount)

        // Scales back to 1 because the previous run left the view at scale 0.
        findViewById<TextView>(R.id.txt_point_animator).animate().scaleX(1f).scaleY(1f)

        Handler().postDelayed({

            findViewById<TextView>(R.id.txt_point_animator).animate().alpha(0.0f)
                .translationX(translation).scaleX(0f).scaleY(0f)

                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // translationX is reset so the next call slides from the original spot;
                        // alpha and scale are reset at the start of the next call instead.
                        findViewById<TextView>(R.id.txt_point_animator).translationX = 0f
                    }

                    override fun onAnimationStart(animation: Animator) {}
                })
        }, 700)

    }

    /**
     * Hides both clocks, restores full opacity on both sides, recolours the panels, then stops the
     * countdown and the animation.
     */
    fun showWinner(
        gameWinner: Winner,
        scoreChange: Pair<Int?, Int?>? = null
    ) {

        findViewById<ProgressBar>(R.id.pbTimep1)?.visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.pbTimep2)?.visibility = View.INVISIBLE

        findViewById<ConstraintLayout>(R.id.player1content)?.alpha = 1f
        findViewById<ConstraintLayout>(R.id.player2content)?.alpha = 1f

        // PLAYER1 and PLAYER2 get green for the winner and red for the loser; any other Winner
        // colours both panels light orange.
        when (gameWinner) {
            Winner.PLAYER1 -> {
                findViewById<View>(R.id.v_p1_background)?.applyRoundedBorder(
                    strokeWidthDp = 6,
                    strokeColorRes = R.color.darkBlack,
                    cornerRadiusDp = 45,
                    fillColorRes = R.color.winningGreen
                )
                findViewById<View>(R.id.v_p2_background)?.applyRoundedBorder(
                    strokeWidthDp = 6,
                    strokeColorRes = R.color.darkBlack,
                    cornerRadiusDp = 45,
                    fillColorRes = R.color.losingRed
                )
            }
            Winner.PLAYER2 -> {
                findViewById<View>(R.id.v_p2_background)?.applyRoundedBorder(
                    strokeWidthDp = 6,
                    strokeColorRes = R.color.darkBlack,
                    cornerRadiusDp = 45,
                    fillColorRes = R.color.winningGreen
                )
                findViewById<View>(R.id.v_p1_background)?.applyRoundedBorder(
                    strokeWidthDp = 6,
                    strokeColorRes = R.color.darkBlack,
                    cornerRadiusDp = 45,
                    fillColorRes = R.color.losingRed
                )
            }
            else -> {
                findViewById<View>(R.id.v_p1_background)?.applyRoundedBorder(
                    strokeWidthDp = 6,
                    strokeColorRes = R.color.darkBlack,
                    cornerRadiusDp = 45,
                    fillColorRes = R.color.light_orange
                )
                findViewById<View>(R.id.v_p2_background)?.applyRoundedBorder(
                    strokeWidthDp = 6,
                    strokeColorRes = R.color.darkBlack,
                    cornerRadiusDp = 45,
                    fillColorRes = R.color.light_orange
                )
            }
        }

        // The countdown is cancelled, the flag cleared and the reference dropped, so a pending
        // countdown cannot call ActivityGame.showWinner after the result is shown.
        timer?.cancel()

        timerRunning = false
        timer = null
        // Listeners are removed before cancel so that nothing attached through the animation
        // setter gets end or cancel callbacks.
        if (timeAnimation.isRunning) {
            timeAnimation.removeAllListeners()
            timeAnimation.cancel()
        }
    }

    /**
     * Same test as isLocalTurn: 0 ms on the local side's turn, otherwise 4000 ms. For example,
     * isPlayer2 true with player1turn true gives 4000.
     */
    fun getOpponentExtraTime() =
        if ((player1turn && !(context as ActivityGame).isPlayer2()) ||
            (!player1turn && (context as ActivityGame).isPlayer2())
        ) 0L else 4000L

    /**
     * Arguments not passed here, such as colour badges and borders, still come from the current
     * game's defaults; the difficulty name appears in parentheses in player 2's points slot.
     */
    fun showCpuOpponent() {
        updatePlayers(
            p1Profile = (context as ActivityGame).getAvatarResId(),
            p1Name = "You",
            p2Profile = R.drawable.ic_cpu,
            p2Name = "CPU",
            p2LabelPoints = (context as ActivityGame).getDifficultyName()
        )
    }
}
