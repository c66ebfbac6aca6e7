/*
 * Runs the friends screen: a local friends list, incoming friend requests and challenges. The
 * friends list is read from the private file "list" when the screen is created and written back on
 * every pause. Friend requests travel through the Firebase "usernames" node, keyed by lowercased
 * names. A live listener on the user's own "friendRequests" child rebuilds the requests panel
 * whenever that child changes, so accept and reject only delete the database entry. Each change to
 * the list is followed by a new adapter or a notifyDataSetChanged call on the matching
 * RecyclerView.
 */
package com.dalnevik.henrik.boardgames

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dalnevik.henrik.boardgames.Helpclasses.FriendRequestAdapter
import com.dalnevik.henrik.boardgames.Helpclasses.FriendsAdapter
import com.dalnevik.henrik.fiveinarow.R

import java.io.IOException
import java.io.ObjectOutputStream
import java.util.Locale

class ActivityFriends : ActivityBaseNew() {

    /**
     * Holds the friends in memory; setFriendsAdapter hands this list instance to FriendsAdapter,
     * and the add and remove methods change it in place before notifying the view.
     */
    private var friends = ArrayList<String>()
    lateinit var database: DatabaseReference
    /**
     * Kept in its original case, because request children are keyed and valued by it, while
     * usernameLower is used to build this user's database path.
     */
    private var username: String = ""
    private var usernameLower: String = ""
    /**
     * True while the friends list is in remove mode; the settings image toggles it.
     */
    private var checked = false
    /**
     * Kept so onDestroy can detach the same listener from the same path.
     */
    private var requestsListener: ValueEventListener? = null

    /**
     * Reports the remove-mode flag; setChecked below changes only the flag, without rebuilding the
     * adapter or changing the icon.
     */
    val isRemoveMode: Boolean
        get() = checked

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfNoBundle(savedInstanceState)) {
            setContentView(R.layout.activity_friends)
            database = FirebaseDatabase.getInstance().reference.child("usernames")
            //Finds the views in the layout and sets click-listeners for them
            setupViews()
            // The order matters: listenForFriendRequests builds its path from usernameLower, so it
            // must run after that field is set.
            loadFriends2()
            username = getUsername()
            usernameLower = username.lowercase(Locale.getDefault())
            listenForFriendRequests()
            setupFriendsInfo()
            addBannerAd(findViewById<LinearLayout>(R.id.adview_friends))
        }
    }

    override fun onPause() {
        cancelSearch()
        // A non-empty list is serialized to "list". An empty one overwrites the file with a
        // serialized null, so the next loadFriends2 starts empty and hides the header instead of
        // reloading removed friends.
        if (friends.size > 0) {
            try {
                writeObject(this@ActivityFriends, "list", friends)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            try {
                val fos =
                    openFileOutput("list", MODE_PRIVATE)
                val os = ObjectOutputStream(fos)
                os.writeObject(null)
                os.close()
                fos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        super.onPause()
    }

    override fun onDestroy() {
        // The requests listener is released with the screen, so a closed screen no longer reacts.
        requestsListener?.let { database.child(usernameLower).child("friendRequests").removeEventListener(it) }
        super.onDestroy()
    }

    override fun onResume() {
        setListeningEnabled(false)
        super.onResume()
    }

    private fun loadFriends2() {
        try {
            val friend2: ArrayList<String>? =
                readObject(this@ActivityFriends, "list") as ArrayList<String>?
            if (friend2 != null) {
                friends = ArrayList(friend2)
            } else {
                friends = ArrayList()
                findViewById<TextView>(R.id.txtFriends).visibility = View.GONE
            }
            setFriendsAdapter(friends, false)
        } catch (e: IOException) {
            e.printStackTrace()
            friends = ArrayList()
            findViewById<TextView>(R.id.txtFriends).visibility = View.GONE
            setFriendsAdapter(friends, false)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    //Adds to database
    private fun sendFriendRequest(id: String) {
        // The request goes under the recipient's lowercased key, in a child named after the
        // sender, so sending twice overwrites one entry instead of adding a second.
        val idLower = id.lowercase(Locale.getDefault())
        database.child(idLower).child("friendRequests").child(username)
            .setValue(username)
    }

    //Listener to all friendrequests
    private fun listenForFriendRequests() {
        requestsListener = database.child(usernameLower).child("friendRequests").addValueEventListener(object :
            ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or emptied "friendRequests" node gives null, which shows no requests
                // and hides the panel.
                val users = snapshot.value as HashMap<String, String>?
                if (users != null) {
                    // Only the map values are shown, in HashMap order; for example
                    // {"Anna":"Anna","Bob":"Bob"} becomes ["Anna","Bob"] or ["Bob","Anna"].
                    var values = ArrayList<String>()
                    for (entry in users.entries) {
                        values.add(entry.value)
                    }
                    showFriendRequests(values)
                } else showFriendRequests(ArrayList())
            }

            // On a cancelled read the panel keeps whatever it last showed.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    //Called when new username is entered
    fun addNewFriend(id: String) {
        //Adds friend if not already friend
        if (!friends.contains(id)) {
            friends.add(id)
            findViewById<TextView>(R.id.txtFriends).visibility = View.VISIBLE
            sendFriendRequest(id)
            addFriend(id)
        }
        // The view is notified even when the name was already present and nothing changed.
        val recyclerView: RecyclerView? = findViewById(R.id.rvFriends)
        if (recyclerView != null) {
            if (recyclerView.adapter != null) {
                recyclerView.adapter!!.notifyDataSetChanged()
            }
        }
    }

    //Called on button click when challenging friend in friendslist
    fun challengeFriend(opponentFriend: String) {
        // The challenge only starts when canStartSearch() allows it, so repeated taps while
        // a search is running do nothing.
        if (canStartSearch()) {
            setUser(getUsername())
            setFriend(opponentFriend)
            enterQueue(opponentFriend)
        }
    }

    //Accepts a friend request and adds the sender to the friends list
    fun acceptFriendRequest(id: String) {
        // Deleting the request child makes the live requests listener fire again, which rebuilds
        // the requests panel without this entry. addFriend runs even when the sender is already in
        // the list.
        database.child(usernameLower).child("friendRequests").child(id).removeValue()
        addFriend(id)
        if (!friends.contains(id)) {
            friends.add(id)
            showToast(getString(R.string.was_added_to_friends, id))
        }
        findViewById<TextView>(R.id.txtFriends).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvFriendRequests)?.adapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.rvFriends)?.adapter?.notifyDataSetChanged()
    }

    //Removes the friend request from the database
    fun rejectFriendRequest(id: String) {
        // Removal alone updates the requests panel, through the same listener.
        database.child(usernameLower).child("friendRequests").child(id).removeValue()
        findViewById<RecyclerView>(R.id.rvFriendRequests)?.adapter?.notifyDataSetChanged()
    }

    fun setChecked(value: Boolean) {
        checked = value
    }

    /**
     * Each call builds a new adapter, so switching remove mode re-renders the whole list with the
     * new flag.
     */
    private fun setFriendsAdapter(friends: ArrayList<String>, removeFriend: Boolean) {
        val recyclerView: RecyclerView? = findViewById(R.id.rvFriends)
        recyclerView?.adapter = FriendsAdapter(friends, removeFriend)
    }
    /**
     * Sets onClickListeners to buttons and views in game
     */
    private fun setupViews() {
        findViewById<ImageView>(R.id.imgSettings).setOnClickListener {
            // Flips remove mode, then rebuilds the list and swaps the icon to match.
            checked = !checked
            setFriendsAdapter(friends, checked)
            if (checked) {
                findViewById<ImageView>(R.id.imgSettings).setImageResource(R.drawable.ic_checked_white)
            } else findViewById<ImageView>(R.id.imgSettings).setImageResource(R.drawable.ic_settings)
        }
        findViewById<TextView>(R.id.txtUsername).text = getUsername()
        findViewById<TextView>(R.id.btnAddFriend).setOnClickListener {
            val friendEditText: EditText = findViewById(R.id.search_edit_text)
            val friend = friendEditText.text.toString()
            val friendLower = friend.lowercase(Locale.getDefault())
            // The checks run in this order: the 20-friend cap, then isValidNameChars, then a
            // length of at least 3. So "ab" with valid characters gets the three-letter toast, and
            // any name is refused once the cap is reached.
            if (loadFriends().size >= 20) {
                showToast("You can add maximum 20 friends")
            } else if (!isValidNameChars(friend)) {
                showToast("Name cannot contain / . # [ ] $")
            } else if (friend.length > 2) {
                // Entering your own name, in any case, just clears the field with no toast.
                if (friendLower != getUsername().lowercase(Locale.getDefault())) {
                    // The lookup uses the lowercased name as the key. The friend is added under
                    // the "username" stored there, which keeps its stored casing.
                    val usernames: DatabaseReference = database.child(friendLower)
                    usernames.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                val onlyFriend = dataSnapshot.child("username").value as String
                                //this is the other guy
                                addNewFriend(onlyFriend)
                                val imm =
                                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.toggleSoftInput(
                                    InputMethodManager.SHOW_IMPLICIT,
                                    0
                                )
                                findViewById<EditText>(R.id.search_edit_text).setText("")
                            } else showToast(getString(R.string.username_does_not_exist))
                        }

                        override fun onCancelled(databaseError: DatabaseError) {}
                    })
                } else {
                    findViewById<EditText>(R.id.search_edit_text).setText("")
                }
            } else {
                showToast(getString(R.string.minimum_3_letters))
            }
        }
        // The version label is filled in only when getVersionCode returns a value.
        val version = getVersionCode()
        if (version != null) {
            findViewById<TextView>(R.id.txt_app_version).text = "App version: $version"
        }
        findViewById<EditText>(R.id.search_edit_text).setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // The Done key only toggles the keyboard and consumes the event. Any other action
                // returns false and falls through to default handling.
                EditorInfo.IME_ACTION_DONE -> {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(
                        InputMethodManager.SHOW_IMPLICIT,
                        0
                    )
                    return@OnEditorActionListener true
                }
            }
            false
        })
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btnMail).setOnClickListener { createShareAction().share() }
    }

    /**
     * initialize view of friendrequests
     */

    fun showFriendRequests(players: ArrayList<String>) {
        // A new adapter is built for each snapshot. The panel shows only when at least one request
        // exists.
        findViewById<RecyclerView>(R.id.rvFriendRequests)?.adapter = FriendRequestAdapter(players)
        findViewById<LinearLayout>(R.id.rlFriendRequests)?.setVisible(
            players.size != 0)
    }

    private fun setupFriendsInfo() {
        findViewById<ImageView>(R.id.img_friend_info_close).setOnClickListener {
            setBooleanPref("hasSeenFriendsInfo3", true)
            findViewById<LinearLayout>(R.id.ll_friends_info).setVisible(false)
        }
        if (getBooleanPref("hasSeenFriendsInfo3")) findViewById<LinearLayout>(R.id.ll_friends_info).setVisible(
            false)
    }

    fun removeFriend2(player: String) {
        if (friends.contains(player)) {
            // Removing the last friend also hides the header. removeFriend runs only when the name
            // was actually in the list.
            friends.remove(player)
            if (friends.size == 0) findViewById<TextView>(R.id.txtFriends).visibility = View.GONE
            removeFriend(player)
        }
        // The toast and the refresh run even when the player was not in the list.
        showToast(getString(R.string.was_removed_from_friends, player))
        val recyclerView: RecyclerView? = findViewById(R.id.rvFriends)
        recyclerView?.adapter?.notifyDataSetChanged()
    }
}
