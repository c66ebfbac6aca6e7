/*
 * A LinearLayout inflates its own layout and hosts itself as the content of a Dialog with a
 * transparent window background. Callers fill the content through showOptions, showMessage or
 * showReward, then call show(). showReward stores the progress values that show() later hands to
 * animateRewards, so it must run before show(). setDismissAction installs a dismiss callback that
 * clears itself after one run.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.dalnevik.henrik.fiveinarow.R

class GameDialog constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in init from the constructor argument; show() and showReward cast it to Activity,
     * so it must be one or a ClassCastException follows.
     */
    internal var context: Context
    private val dialog: Dialog

    /**
     * from, to and bonus are written by showReward and read only when show() starts the reward
     * animation.
     */
    internal var from = 0
    internal var to = 0
    internal var bonus = 0
    internal var extraExp = 0
    /**
     * Level number shown as text and passed to setReward when the bar fills.
     */
    internal var nextLevel = 0

    init {
        this.context = context
        // Inflating with this as root attaches the layout's views to this view, so every
        // findViewById here searches that layout.
        LayoutInflater.from(context).inflate(R.layout.dialog_new, this)

        val d = Dialog(context, R.style.DialogStyle)
        // The layout view itself becomes the dialog's content, and the window's own background is
        // made transparent.
        d.setContentView(this)
        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog = d
    }

    // Shows the avatar unlocked at the given level, if there is one
    private fun setReward(i: Int) {
        val txtReward = findViewById<TextView>(R.id.txtNewSkin)
        val llReward = findViewById<LinearLayout>(R.id.llReward)
        txtReward.text = "You have unlocked a new avatar"

        // Only the listed levels have an avatar; level 3, for example, maps to null and the reward
        // row keeps its layout visibility, since it is only ever set to VISIBLE here.
        val imageRes = when (i) {
            2 -> R.drawable.ic_avatar_avatar
            4 -> R.drawable.ic_avatar_redhead
            5 -> R.drawable.ic_avatar_india
            6 -> R.drawable.ic_avatar_clown
            7 -> R.drawable.ic_avatar_old
            8 -> R.drawable.ic_avatar_santa
            10 -> R.drawable.ic_avatar_pirate
            12 -> R.drawable.ic_avatar_pumpkin
            14 -> R.drawable.ic_avatar_alien
            16 -> R.drawable.ic_avatar_ninja
            20 -> R.drawable.ic_avatar_robot
            else -> null
        }

        imageRes?.let {
            llReward.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgReward).setImageResource(it)
        }
    }

    /**
     * Swapping in an empty listener keeps an action from setDismissAction from running on later
     * dismissals.
     */
    fun resetDismissListener() {
        dialog.setOnDismissListener { }
    }

    val isSaveGameChecked: Boolean
        get() {
            val cb = findViewById<AppCompatCheckBox>(R.id.checkbox_save_game)
            // A layout without the checkbox yields false instead of a null dereference.
            return (cb != null) && cb.isChecked
        }

    fun show() {
        // The dialog is not shown for a finishing Activity, but the reward animation below still
        // runs.
        if (!(context as Activity).isFinishing) {
            dialog.show()
        }

        // showReward makes this section visible, so the progress animation runs only after
        // showReward has been called.
        val layout = findViewById<ConstraintLayout>(R.id.ll_rewards)
        if (layout.visibility == View.VISIBLE) {
            animateRewards(from, to, bonus)
        }
    }

    /**
     * Shows the summary row and makes a tap anywhere on it flip the checkbox that
     * isSaveGameChecked reads.
     */
    fun toggleSaveGameOnClick() {
        findViewById<LinearLayout>(R.id.ll_game_summary)
            ?.visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.ll_game_summary)
            ?.setOnClickListener {
                findViewById<AppCompatCheckBox>(R.id.checkbox_save_game).isChecked =
                    !findViewById<AppCompatCheckBox>(R.id.checkbox_save_game).isChecked
            }
    }

    fun setTitleColor(color: Int) {
        findViewById<TextView>(R.id.txtTitle).setTextColor(color)
        // A shadow with radius 15 and no offset, in the text colour, draws a glow around the
        // title.
        findViewById<TextView>(R.id.txtTitle).setShadowLayer(15f, 0f, 0f, color)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * With a null action the positive button does nothing, and in either case it does not dismiss
     * the dialog itself.
     */
    private class ActionClickListener(private val action: (() -> Unit)?) : View.OnClickListener {
        override fun onClick(v: View) {
            action?.invoke()
        }
    }

    fun showOptions(
        title: String,
        message: String?,
        subMessage: String?,
        negativeText: String?,
        positiveText: String?,
        action: (() -> Unit)?
    ) {
        // A null subMessage leaves the view as the layout has it, while a null message hides the
        // message view.
        if (subMessage != null) {
            val tvSub = findViewById<TextView>(R.id.txtSubMessage)
            tvSub.visibility = View.VISIBLE
            tvSub.text = subMessage
        }

        if (message != null) {
            val tvMessage = findViewById<TextView>(R.id.txtMessage)
            tvMessage.visibility = View.VISIBLE
            tvMessage.text = message
        } else {
            findViewById<TextView>(R.id.txtMessage).visibility = View.GONE
        }

        val btnNo = findViewById<Button>(R.id.btnNegative)
        btnNo.text = negativeText
        // The negative button always only dismisses, whatever the caller passes.
        btnNo.setOnClickListener { dialog.dismiss() }

        val btnYes = findViewById<Button>(R.id.btnPositive)
        btnYes!!.text = positiveText
        btnYes.setOnClickListener(ActionClickListener(action))

        val tvTitle = findViewById<TextView>(R.id.txtTitle)
        tvTitle.text = title
        tvTitle.setShadowLayer(
            15f, 0f, 0f,
            ContextCompat.getColor(context, R.color.light_orange)
        )
    }

    /**
     * Single-button variant: the negative button is hidden and the positive one becomes an OK that
     * dismisses.
     */
    fun showMessage(title: String, message: String, subMessage: String?) {
        val tvTitle = findViewById<TextView>(R.id.txtTitle)
        val tvMessage = findViewById<TextView>(R.id.txtMessage)

        tvTitle.text = title
        tvMessage.text = message

        if (subMessage != null) {
            val tvSub = findViewById<TextView>(R.id.txtSubMessage)
            tvSub.visibility = View.VISIBLE
            tvSub.text = subMessage
        }

        val btnNo = findViewById<Button>(R.id.btnNegative)
        btnNo.visibility = View.GONE

        val btnYes = findViewById<Button>(R.id.btnPositive)
        btnYes.text = btnYes.context.getString(R.string.ok)
        btnYes.setOnClickListener { dialog.dismiss() }

        tvTitle.setShadowLayer(
            15f, 0f, 0f,
            ContextCompat.getColor(context, R.color.light_orange)
        )
    }

    fun showReward(
        title: String,
        subMessage: String? = null,
        message: String? = null,
        frontMessage: String,
        frontColor: Int,
        crownRes: Int? = null,
        from: Int,
        to: Int,
        extraExpGained: Int,
        bonusExp: Int,
        currentLevel: Int,
        allowRepeat: Boolean,
        expGain: Int? = null
    ) {
        // Saved for show(), which starts the bar animation from these fields rather than from the
        // arguments.
        this.from = from
        this.to = to
        this.extraExp = extraExpGained
        this.bonus = bonusExp
        this.nextLevel = currentLevel

        if (expGain != null) {
            findViewById<TextView>(R.id.txt_reward).apply {
                visibility = View.VISIBLE
                text = "Game reward: +${expGain} EXP"
            }
        }

        findViewById<LinearLayout>(R.id.llButtons).visibility = View.VISIBLE

        // A null message empties the text but does not hide the view.
        findViewById<TextView>(R.id.txtMessage).text = message

        if (subMessage != null) {
            val tvSub = findViewById<TextView>(R.id.txtSubMessage)
            tvSub.visibility = View.VISIBLE
            tvSub.text = subMessage
        }

        // Both crowns are shown in every case; with crownRes null they keep the layout's images.
        findViewById<ImageView>(R.id.imgLeftCrown).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imgRightCrown).visibility = View.VISIBLE

        if (crownRes != null) {
            findViewById<ImageView>(R.id.imgLeftCrown).setImageResource(crownRes)
            findViewById<ImageView>(R.id.imgRightCrown).setImageResource(crownRes)
        }

        findViewById<Button>(R.id.btnNegative).visibility = View.GONE

        val btnYes = findViewById<Button>(R.id.btnPositive)
        btnYes.text = btnYes.context.getString(R.string.ok)
        btnYes.visibility = View.VISIBLE
        btnYes.setOnClickListener { dialog.dismiss() }

        val llRewards = findViewById<ConstraintLayout>(R.id.ll_rewards)
        llRewards.visibility = View.VISIBLE

        // Fades from 0.1 to full opacity over 400 ms after a 200 ms delay, then reverses
        // endlessly, so the text blinks.
        val anim = AlphaAnimation(0.1f, 1.0f).apply {
            duration = 400
            startOffset = 200L
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }

        findViewById<TextView>(R.id.txtFrontMsg).apply {
            visibility = View.VISIBLE
            text = frontMessage
            setTextColor(frontColor)
            startAnimation(anim)
        }

        findViewById<TextView>(R.id.txtTitle).apply {
            text = title
            setShadowLayer(
                15f, 0f, 0f,
                ContextCompat.getColor(this@GameDialog.context, R.color.light_orange)
            )
        }

        // Only when allowRepeat is true, 350 ms later, c.d.a.d_2 is called with the Activity, 50,
        // the small star drawable and 2500, and the result's a methods are called, the second with
        // the title view and 45.
        if (allowRepeat) {
            Handler().postDelayed({
                c.d.a.d_2(
                    context as Activity,
                    50,
                    R.drawable.ic_star_small,
                    2500L
                ).apply {
                    a(0.2f, 0.5f)
                    a(findViewById(R.id.txtTitle), 45)
                }
            }, 350)
        }
    }

    /**
     * The wrapper runs the action, then resets the listener, so a second dismiss does not repeat
     * it.
     */
    fun setDismissAction(action: () -> Unit) {
        dialog.setOnDismissListener {
            action()
            resetDismissListener()
        }
    }

    /**
     * Example: from 800, to 200 gives the blinking level-up text, setReward(nextLevel) and a bar
     * from 800 to 1000. From 300, to 600 shows "Level" and nextLevel, with a bar from 300 to 600.
     */
    private fun animateRewards(from: Int, to: Int, bonusExp: Int) {
        // The daily bonus line appears only for a positive bonus; zero or negative leaves the
        // layout's visibility.
        if (bonusExp > 0) {
            val tvBonus = findViewById<TextView>(R.id.txt_dailybonus)
            tvBonus.visibility = View.VISIBLE
            tvBonus.text = context?.getString(R.string.daily_game_bonus) + bonusExp + " EXP"
        }

        // A target below the start, or at 1000, counts as a level-up and fills the bar
        val finalTo = if (to < from || to == 1000) {
            val nextLevelText = findViewById<TextView>(R.id.txt_nextLevel)
            nextLevelText.text = context?.getString(R.string.level_up)
            setReward(nextLevel)
            val anim = AlphaAnimation(0.1f, 1.0f).apply {
                duration = 400
                startOffset = 200L
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
            nextLevelText.startAnimation(anim)
            1000
        } else {
            val nextLevelText = findViewById<TextView>(R.id.txt_nextLevel)
            nextLevelText.text = context?.getString(R.string.level) + " " + nextLevel.toString()
            to
        }

        // When both ends are 0 nothing would move, so the whole rewards section is hidden.
        if (from == 0 && finalTo == 0) {
            findViewById<ConstraintLayout>(R.id.ll_rewards).visibility = View.GONE
        } else {
            // Animates the bar's progress property through setProgress from start to target over 3
            // seconds, easing out.
            val progressAnimator = ObjectAnimator.ofInt(
                findViewById<ProgressBar>(R.id.pb_reward),
                "progress", from, finalTo
            )
            progressAnimator.apply {
                interpolator = FastOutSlowInInterpolator()
                duration = 3000L
                start()
            }
        }
    }
}
