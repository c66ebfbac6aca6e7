/*
 * Lets a new user choose a username and country, then creates an anonymous account for them. Input
 * goes from the Done key or the continue button to submitUsername, which checks the name locally
 * with validateUsername. A name that passes is looked up once under the lowercased key in the
 * "usernames" node. A free name leads to createAccount, which signs in anonymously, copies the
 * account into preferences with loadAccount, stores it with saveAccount and opens
 * ActivityBackground. The one loadingDialog is shown during the lookup and dismissed on each
 * outcome, and the "myCountry" preference that createAccount reads is written by onCreate and by
 * the country picker.
 */
package com.dalnevik.henrik.boardgames

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import c.c.a.c_2
import c.c.a.d_2
import c.c.a.i.b_2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.boardgames.account.DalnevikAccountNew
import com.dalnevik.henrik.fiveinarow.R

class ActivityChooseName : ActivityBaseNew() {

    /**
     * Assigned in onCreate, before any click can call createAccount.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * Set in onCreate to the same "usernames" node that saveAccount writes, so a name saved there
     * reads as taken here.
     */
    lateinit var database: DatabaseReference
    private var loadingDialog: ProgressDialog? = null

    /**
     * Called from the text watcher on every edit, so an error from the last attempt clears as soon
     * as the user types again.
     */
    private fun resetUsernameLabel() {
        val nameTextView = findViewById<TextView>(R.id.txt_username_label)
        nameTextView.text = "Username"
        val nameColor =
            ContextCompat.getColor(this, R.color.darkBlack)
        findViewById<TextView>(R.id.txt_username_label).setTextColor(nameColor)
    }

    /**
     * Local checks run first and need no network: "ab" fails the length check and shows the
     * minimum_3_letters text without any database read.
     */
    private fun submitUsername() {
        val usernameField = findViewById<EditText>(R.id.edt_username)
        val username = usernameField.text.toString()
        val usernameText = validateUsername(username)

        if (usernameText != null) {
            showUsernameError(usernameText)
        } else {
            checkUsernameAvailable(username)
        }
    }

    private fun checkUsernameAvailable(username: String) {
        if (isNetworkConnected()) {
            if (loadingDialog != null) {
                loadingDialog!!.show()
            }
            // The key is lowercased, as saveAccount lowercases it, so "Henrik" and "henrik" both
            // look up "henrik" and count as the same name.
            val reference = database.child(username.toLowerCase())
            val listener: ValueEventListener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing snapshot means the name is free; the listener fires once per read.
                    if (!snapshot.exists()) {
                        createAccount(username)
                    } else {
                        showUsernameError("Username already in use")
                        // The dialog is only dismissed while the activity is not finishing and the
                        // dialog is still showing.
                        val dialog = loadingDialog
                        if (dialog != null && !isFinishing) {
                            if (dialog.isShowing()) {
                                dialog.dismiss()
                            }
                        }
                    }
                }

                // The dialog is dismissed here too, so the user can try again after a failed read.
                override fun onCancelled(databaseError: DatabaseError) {
                    loadingDialog?.dismiss()
                    showToast("Error occured. Please check your internet connection")
                }
            }
            // A single read: the listener is dropped after it fires once.
            reference.addListenerForSingleValueEvent(listener)
        } else {
            showToast("You need an internet connection")
        }
    }

    private fun showUsernameError(message: String) {
        val nameTextView = findViewById<TextView>(R.id.txt_username_label)
        nameTextView.text = message
        val nameColor =
            ContextCompat.getColor(this, R.color.red)
        findViewById<TextView>(R.id.txt_username_label).setTextColor(nameColor)
    }

    private fun createAccount(username: String) {
        auth.signInAnonymously().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val dialog = loadingDialog
                if (dialog != null && !isFinishing) {
                    if (dialog.isShowing()) {
                        dialog.dismiss()
                    }
                }
                // Reads the "myCountry" preference, which onCreate sets to the detected country or
                // to "US", and the picker may change later.
                val country = country
                val version = applicationContext.packageName
                // Only the name, country and creationApp are passed. loadAccount writes the name
                // and country into preferences before saveAccount stores the account under the new
                // anonymous uid.
                val dalnevik = DalnevikAccountNew(username, country, creationApp = version)
                loadAccount(dalnevik)
                // Sign-in has just succeeded, so a current user is expected to exist at this
                // point.
                val uid = auth.currentUser!!.uid
                saveAccount(uid, dalnevik)
                val intent = Intent(this@ActivityChooseName, ActivityBackground::class.java)
                // Clearing the task means Back from the next screen does not return to name
                // selection.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.putExtra("menuItem", 1)
                startActivity(intent)
            } else {
                val dialog = loadingDialog
                if (dialog != null) {
                    dialog.dismiss()
                }
                showToast("Error occured. Please check your internet connection")
            }
        }
    }

    fun addTextWatcher() {
        findViewById<EditText>(R.id.edt_username).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                resetUsernameLabel()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_choose_name_new)

        val edtUsername = findViewById<EditText>(R.id.edt_username)
        // The Done key submits just like the continue button. Returning true consumes that action,
        // and every other action returns false so it keeps its default handling.
        edtUsername.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitUsername()
                return@OnEditorActionListener true
            }
            false
        })
        // One dialog is built here and reused for every attempt. It has no buttons and cannot be
        // cancelled, so it stays up until a result dismisses it.
        loadingDialog = ProgressDialog(this)
        loadingDialog!!.setTitle(getString(R.string.loading))
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.hideButtons()
        auth = Firebase.auth
        findViewById<Button>(R.id.btn_continue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                submitUsername()
            }
        })
        findViewById<TextView>(R.id.txt_country).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showCountryPicker()
            }
        })
        findViewById<ImageView>(R.id.img_country).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showCountryPicker()
            }
        })
        database = FirebaseDatabase.getInstance().reference.child("usernames")
        val picker = d_2.g_2()
        picker.a(this)
        val country = picker.a().a()
        // Both branches set the flag, the label and "myCountry", so createAccount has a country
        // from this screen either way.
        if (country != null) {
            findViewById<ImageView>(R.id.img_country).setImageResource(country.a()
                .let { getCountryFlagId(it) })
            findViewById<TextView>(R.id.txt_country).setText(country.d())
            country.a().let { setStringPref("myCountry", it) }
        } else {
            findViewById<ImageView>(R.id.img_country).setImageResource(getCountryFlagId("US"))
            findViewById<TextView>(R.id.txt_country).setText("United States")
            setStringPref("myCountry", "US")
        }

        addTextWatcher()
    }

    /**
     * A selection updates the same three things as the first branch in onCreate: the flag, the
     * label and "myCountry".
     */
    private fun showCountryPicker() {
        val picker = d_2.g_2()
        picker.a(this)
        picker.a(object : b_2 {
            override fun a(country: c_2) {
                findViewById<ImageView>(R.id.img_country).setImageResource(country.a()
                    .let { getCountryFlagId(it) })
                findViewById<TextView>(R.id.txt_country).setText(country.d())
                country.a().let { setStringPref("myCountry", it) }
            }
        })
        picker.a().a(this)
    }
}
