/*
 * Serves as the online menu for the current game, with ActivityBackground as the host activity and
 * the owner of every real action. onCreateView stores the host in context, and every later method
 * casts it back, so nothing here works before the view is created. onResume resets the static
 * launch state in ActivityBaseNew, and onPause cancels any search, so a search lasts only while
 * the menu is visible. The menu rows either start an online search, open the friends screen, or
 * launch a CPU or multiplayer activity found by class name. The settings dialog saves each choice
 * at once as a string preference.
 */
package com.dalnevik.henrik.boardgames

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.fragment_online_menu.*

class OnlineMenuFragment : Fragment() {

    lateinit var context: Activity

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        context = activity as ActivityBackground
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_online_menu, container, false)
    }

    override fun onPause() {
        (context as ActivityBackground).cancelSearch()
        super.onPause();
    }

    override fun onResume() {
        (context as ActivityBackground).initRootRef();
        // Runs on every return to the menu, so flags left over from a finished game are cleared
        // before a new launch.
        ActivityBaseNew.finishAfterLaunch = false
        ActivityBaseNew.gameLaunched = false
        ActivityBaseNew.currentGameId = (context as ActivityBackground).getUsername()
        // Uses the same 1250-point threshold as the dialog, so a saved high-skill choice is reset
        // to "no" once the player drops below it.
        if ((context as ActivityBackground).getOnlinePoints() < 1250) (context as ActivityBackground).setStringPref("highskill", "no")
        // Only Sudoku and Memory get a different CPU subtitle, and other games keep the layout's
        // text.
        if ((context as ActivityBackground).getCurrentGame().getName() == "Sudoku") txt_cpu_subtitle.text = "Classic Sudoku"
        else if ((context as ActivityBackground).getCurrentGame().getName() == "Memory") txt_cpu_subtitle.text = "Solo mode"
        super.onResume()
    }

    fun showOnlineSettingsDialog(){

        val dialog = Dialog(context, R.style.DialogStyle)
        try {
            val inflater: LayoutInflater = getLayoutInflater()
            // The root is null because the view's only parent is the dialog, which gets it through
            // setContentView.
            val checkboxDialog = inflater.inflate(R.layout.dialog_online_settings, null);
            dialog.setContentView(checkboxDialog);
            // The window background is transparent so that only the layout's own background shows.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            val cbHighskill = checkboxDialog.findViewById<CheckBox>(R.id.cb_high_skill);
            val cbChat  = checkboxDialog.findViewById<CheckBox>(R.id.cb_enable_chat);
            val cbChessHelper = checkboxDialog.findViewById<CheckBox>(R.id.cb_chess_helper)
            val btnCredit = checkboxDialog.findViewById<LinearLayout>(R.id.ll_helper_credit)
            // The chess helper and its credit always stay hidden
            setVisible(cbChessHelper, (context as ActivityBackground).getCurrentGame().getName() == "Chess" && false)
            setVisible(btnCredit, (context as ActivityBackground).getCurrentGame().getName() == "Chess" && false)
            cbHighskill.isChecked = (context as ActivityBackground).isHighSkill()
            cbChat.isChecked = (context as ActivityBackground).isChatEnabled()

            cbChat.setOnCheckedChangeListener { compoundButton, checked ->
                (context as ActivityBackground).setStringPref("chatEnabled", if (checked) "" else "no")
            }

            // The listener is attached only at 1250 points or more. Below that, the box keeps its
            // checked state from isHighSkill but is dimmed and can't be clicked.
            if ((context as ActivityBackground).getOnlinePoints() >= 1250)cbHighskill.setOnCheckedChangeListener { compoundButton, checked ->
                (context as ActivityBackground).setStringPref("highskill", if (checked) "yes" else "no")
            }else {
                cbHighskill.setText("High skill opponents\n(You need 1250 points)")
                cbHighskill.alpha = 0.5f
                cbHighskill.isFocusable = false
                cbHighskill.isClickable = false
            }
        } catch (e: Exception) {
        }
        dialog.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ll_play_online?.setOnClickListener {
            // The game id is refreshed to the username just before findOnlineGame, matching what
            // onResume sets.
            if ((context as ActivityBackground).canStartSearch()) {
                ActivityBaseNew.currentGameId = (context as ActivityBackground).getUsername()
                (context as ActivityBackground).findOnlineGame()
            }
        }

        ll_play_friends?.setOnClickListener {
            val intent = Intent(context, ActivityFriends::class.java)
            context.startActivity(intent)
        }

        ll_computer?.setOnClickListener {
            // The activity class name is built from the game name, e.g. "Chess" gives
            // com.dalnevik.henrik.boardgames.Chess.ChessCPU, so each game needs an activity with
            // exactly that package and name.
            val componentName = ComponentName(
                context,
                "com.dalnevik.henrik.boardgames." + (context as ActivityBackground).getCurrentGame().getName() + "." + (context as ActivityBackground).getCurrentGame().getName() + "CPU"
            )
            // The intent names an explicit component, so if no activity of that name is declared,
            // startActivity throws ActivityNotFoundException.
            val intent = Intent().setComponent(componentName)
            context.startActivity(intent)
        }

        ll_multiplayer?.setOnClickListener {
            // The name follows the CPU row's pattern with the suffix "Multiplayer", for example
            // "Chess" gives com.dalnevik.henrik.boardgames.Chess.ChessMultiplayer.
            val componentName = ComponentName(
                context,
                "com.dalnevik.henrik.boardgames." + (context as ActivityBackground).getCurrentGame().getName() + "." + (context as ActivityBackground).getCurrentGame().getName() + "Multiplayer"
            )
            val intent = Intent().setComponent(componentName)
            context.startActivity(intent)
        }

        ll_online_settings?.setOnClickListener{
            showOnlineSettingsDialog()
        }
    }
}
