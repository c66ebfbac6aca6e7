/*
 * Shows the profile tab. Each time the fragment resumes, it fills the avatar, name, level,
 * experience bar, flag and games count from the hosting ActivityBackground. Four rows open the
 * account, stats and saved-games screens and an avatar picker dialog. Picking an avatar stores it
 * as the "avatar" preference and calls onResume again, so the header shows the new picture at
 * once.
 */
package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dalnevik.henrik.boardgames.Helpclasses.CenterZoomLayoutManager
import com.dalnevik.henrik.boardgames.Helpclasses.Skin
import com.dalnevik.henrik.boardgames.Helpclasses.SkinsAdapter
import com.dalnevik.henrik.boardgames.account.ActivityAccount
import com.dalnevik.henrik.fiveinarow.R

/**
 * The profile tab: the user's avatar, level and country, and the way to the account, the stats,
 * the saved games and the avatar shop.
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    /**
     * The header is filled on every resume, so values changed on other screens appear on return.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity as ActivityBackground
        // When the view is already gone, nothing is filled.
        val view = view ?: return
        activity.showCurrentTopic()
        view.findViewById<ImageView>(R.id.img_profile_avatar).setImageResource(activity.getAvatarResId())
        // An empty username falls back to the activity's name.
        view.findViewById<TextView>(R.id.txt_profile_name).text = activity.getUsername().ifEmpty { activity.name }
        view.findViewById<TextView>(R.id.txt_profile_level).text =
            getString(R.string.level) + " " + activity.getLevel()
        view.findViewById<ProgressBar>(R.id.pb_profile_level).progress = activity.getExpProgress()
        view.findViewById<ImageView>(R.id.img_profile_flag).setImageResource(activity.getCountryFlagId(activity.country))
        view.findViewById<TextView>(R.id.txt_profile_games).text = activity.getTotalGamesPlayed().toString()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ll_profile_account).setOnClickListener {
            startActivity(Intent(activity, ActivityAccount::class.java))
        }
        view.findViewById<View>(R.id.ll_profile_stats).setOnClickListener {
            startActivity(Intent(activity, ActivityStats::class.java))
        }
        view.findViewById<View>(R.id.ll_profile_saved_games).setOnClickListener {
            startActivity(Intent(activity, ActivitySavedGames::class.java))
        }
        view.findViewById<View>(R.id.ll_profile_shop).setOnClickListener { showShop() }
    }

    /** The avatars in a centred, snapping row; a placeholder at each end lets the first and last centre. */
    private fun showShop() {
        val activity = activity as ActivityBackground
        val dialog = Dialog(activity, R.style.DialogStyleAnimated)
        val content = layoutInflater.inflate(R.layout.dialog_skins, null)
        dialog.setContentView(content)
        // A transparent window background leaves only the layout's own shape visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val skins = ArrayList<Skin>()
        // Placeholders get level 0; an avatar with no entry in AVATAR_LEVELS is listed at level 1.
        skins.add(Skin("placeholder", R.drawable.ic_profile, 0))
        for ((id, image) in ActivityBaseNew.AVATARS) skins.add(Skin(id, image, ActivityBaseNew.AVATAR_LEVELS[id] ?: 1))
        skins.add(Skin("placeholder", R.drawable.ic_profile, 0))
        val list = content.findViewById<RecyclerView>(R.id.rv_skins)
        list.layoutManager = CenterZoomLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        // On a pick: save the choice, refresh the shop icon, and refill the header through
        // onResume.
        list.adapter = SkinsAdapter(skins, { skin ->
            activity.setStringPref("avatar", skin)
            activity.updateShopIcon()
            onResume()
        }, dialog)
        // Snaps the scrolled row so that one avatar comes to rest at the centre.
        SnapPositionHelper().attachToRecyclerView(list)
        content.findViewById<View>(R.id.img_skins_close).setOnClickListener(DismissDialogClickListener(dialog))
        dialog.show()
    }
}
