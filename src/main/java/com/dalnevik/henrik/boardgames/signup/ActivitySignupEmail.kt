/*
 * Runs an e-mail sign-up screen. The user enters an e-mail, a username and an app password and
 * picks a country. The form is checked locally, then against the usernames node of the Firebase
 * Realtime Database, before a Firebase Auth account is created. Control goes from the continue
 * button or the keyboard Done action through validateForm, checkUsernameAvailable and
 * createAccount, which saves the account and starts ActivityBackground on a fresh task. When the
 * stored name and password already pass isInputValid at startup, the fields are hidden and
 * loadOldAccount reads users/<lowercased name>, so that prepareAccount can fill accountNew, which
 * createAccount then prefers over building a new account. Repeated username clashes trigger a
 * five-minute ban kept in the password_tempban preference.
 */
package com.dalnevik.henrik.boardgames.signup

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.dalnevik.henrik.boardgames.ActivityBackground
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.boardgames.account.DalnevikAccount
import com.dalnevik.henrik.boardgames.account.DalnevikAccountNew
import com.dalnevik.henrik.boardgames.isPasswordValid
import com.dalnevik.henrik.boardgames.isValidEmail
import com.dalnevik.henrik.boardgames.setVisible
import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.activity_signup_email.*

class ActivitySignupEmail : ActivityBaseNew() {

    // Points at the usernames node; it is assigned in onCreate before any button or editor action
    // can reach checkUsernameAvailable.
    lateinit var usernamesRef: DatabaseReference
    private var progressDialog: ProgressDialog? = null
    // In-memory count of username clashes, so it starts again at 0 whenever a new instance of this
    // screen is created; only countAttempt changes it.
    private var attempts = 0

    private var passwordVisible = false
    // Stays null unless loadOldAccount finds an older account, in which case prepareAccount fills
    // it and createAccount saves it in place of a freshly built one.
    private var accountNew: DalnevikAccountNew? = null
    private lateinit var auth: FirebaseAuth

    // Trace: attempts starts at 0 and the first six calls raise it to 6. The seventh call sees 6,
    // shows the toast, stores now plus 300000 ms as the ban expiry and resets the count to 0.
    private fun countAttempt() {
        if (attempts == 6) {
            showToast("You have tried too many times, please wait 5 minutes")
            setStringPref("password_tempban", (System.currentTimeMillis() + 5 * 60 * 1000).toString())
            attempts = 0
        } else {
            attempts++
        }
    }

    // Checks the inherited name and the stored password from getPassword, not the text fields;
    // onCreate uses it to decide whether to reuse an older account, and createAccount uses it to
    // choose buildAccount.
    private fun isInputValid(): Boolean {
        if (name != "" && isPasswordValid(getPassword())) return true
        return false
    }

    // The expiry is kept as a string of epoch milliseconds, and an empty preference means no ban.
    // Example: an expiry stored at T plus 300000 and checked at T plus 1000 gives true.
    private fun isTempBanned(): Boolean {
        val currentTime = System.currentTimeMillis()
        val expiry = getStringPref("password_tempban")
        if (expiry != "") {
            // toLong throws on a stored value that is not a plain number, so this key must only
            // hold the digits written by countAttempt.
            val intExpiry = expiry.toLong()
            if (currentTime < intExpiry) return true
        }
        return false
    }

    // Opens the picker, and once a selection is made, updates the flag image, the country label
    // and the myCountry preference in one callback.
    private fun showCountryPicker() {
        val picker = c.c.a.d_2.g_2()
        picker.a(this)
        picker.a { country ->
            img_country.setImageResource(getCountryFlagId(country.a()))
            txt_country.text = country.d()
            setStringPref("myCountry", country.a())
        }
        picker.a().a(this)
    }

    // With no stored country, the flag, label and myCountry preference come from the picker's
    // result, falling back to US when that result is null. A stored value of two characters is
    // looked up and shown without rewriting the preference; any other length resets both the
    // display and the preference to US.
    private fun initCountry() {
        if (country == "") {
            val picker = c.c.a.d_2.g_2()
            picker.a(this)
            val country = picker.a().a()
            if (country != null) {
                img_country.setImageResource(getCountryFlagId(country.a()))
                txt_country.text = country.d()
                setStringPref("myCountry", country.a())
            } else {
                img_country.setImageResource(getCountryFlagId("US"))
                txt_country.text = "United States"
                setStringPref("myCountry", "US")
            }
        } else {
            val picker = c.c.a.d_2.g_2()
            picker.a(this)
            val countryPicker = picker.a()
            if (country.length == 2) {
                val country = countryPicker.a(country)
                img_country.setImageResource(getCountryFlagId(country.a()))
                txt_country.text = country.d()
            } else {
                img_country.setImageResource(getCountryFlagId("US"))
                txt_country.text = "United States"
                setStringPref("myCountry", "US")
            }
        }
    }

    // Restores the default text and dark colour on all three labels, which clears any error
    // message that validateForm or the lookups wrote into them.
    private fun initLabels() {
        txt_email_label.text = "E-mail"
        txt_email_label.setTextColor(ContextCompat.getColor(this, R.color.darkBlack))

        txt_username_label.text = "Username"
        txt_username_label.setTextColor(ContextCompat.getColor(this, R.color.darkBlack))

        txt_password_label.text = "App Password"
        txt_password_label.setTextColor(ContextCompat.getColor(this, R.color.darkBlack))
    }

    // Hidden while an older account is loaded at startup and shown again when the chosen username
    // turns out to be taken; the e-mail field is not part of this set.
    private fun setFieldsVisible(visible: Boolean) {
        txt_username_label.setVisible(visible)
        edt_signup_username.setVisible(visible)
        txt_password_label.setVisible(visible)
        edt_signup_password.setVisible(visible)
        txt_country_label.setVisible(visible)
        txt_country.setVisible(visible)
        img_country.setVisible(visible)
        img_password_visible.setVisible(visible)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_email)
        val database = FirebaseDatabase.getInstance()
        usernamesRef = database.reference.child("usernames")

        progressDialog = ProgressDialog(this).apply {
            setTitle(getString(R.string.loading))
            setCancelable(false)
            hideButtons()
        }
        // The watchers are attached before the fields are prefilled below, so each setText call
        // also runs the watchers' initLabels.
        addTextWatchers()

        // Reads the current field text, not the stored preferences, so edits made after the
        // prefill are what gets validated.
        btn_signup_continue.setOnClickListener{

            val email = edt_signup_email.text.toString()
            val username = edt_signup_username.text.toString()
            val password = edt_signup_password.text.toString()

            validateForm(email, username, password)
        }

        // Assigned after the listeners are set but still within onCreate, so it is ready before
        // any click or editor action can run createAccount.
        auth = Firebase.auth

        edt_signup_password.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action submits; returning false for other actions lets the system
                // handle them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val email = edt_signup_email.text.toString()
                    val username = edt_signup_username.text.toString()
                    val password = edt_signup_password.text.toString()

                    validateForm(email, username, password)
                    return true
                } else {
                    return false
                }
            }
        })

        initCountry()

        edt_signup_username.setText(name)

        edt_signup_email.setText(getEmail())

        edt_signup_password.setText(getPassword())

        img_password_visible.setOnClickListener{
            togglePasswordVisible()
        }

        txt_country.setOnClickListener{
            showCountryPicker()
        }

        img_country.setOnClickListener{
            showCountryPicker()
        }

        // Both the stored name and the stored password must pass. The fields are then hidden and
        // the older record is looked up by lowercased name, while the e-mail field stays visible
        // to be filled in and submitted.
        if (isInputValid()) {
            setFieldsVisible(false)
            loadOldAccount(name.toLowerCase())
        }
    }

    // Reads users/<username> once. A record counts only if it has a direct child named username;
    // it is then mapped to DalnevikAccount and handed to prepareAccount. Nothing is stored when
    // either check fails, leaving accountNew null.
    private fun loadOldAccount(username: String) {

        progressDialog?.show()
        val idRef = mRootRef.child("users").child(username)
        idRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                progressDialog?.dismiss()
                if (hasUsername(dataSnapshot)) {
                    val account = dataSnapshot.getValue(DalnevikAccount::class.java)
                    if (account != null) {
                        prepareAccount(account)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                progressDialog?.dismiss()
                showToast("Error occured. Please check your internet connection")
            }
        })
    }

    // All three checks run before the result is used, so every failing field shows its error at
    // once; only a fully valid form moves on to the remote username check.
    private fun validateForm(email: String, username: String, password: String) {
        var formValid = true

        val emailValid = isValidEmail(email)
        val usernameError = validateUsername(username)
        val usernameValid = usernameError == null

        val passwordValid = isPasswordValid(password)
        if (!emailValid) {
            txt_email_label.text = "E-mail - Please enter a valid e-mail address"
            txt_email_label.setTextColor(ContextCompat.getColor(this, R.color.red))
            formValid = false
        }
        if (!usernameValid) {
            // validateUsername returns null for a valid name, so here it holds the message to
            // show.
            txt_username_label.text = usernameError!!
            txt_username_label.setTextColor(ContextCompat.getColor(this, R.color.red))
            formValid = false
        }
        if (!passwordValid) {
            txt_password_label.text = "App Password 6-19 characters"
            txt_password_label.setTextColor(ContextCompat.getColor(this, R.color.red))
            formValid = false
        }
        if (formValid) {
            checkUsernameAvailable(email, username, password)

        }
    }

    private fun checkUsernameAvailable(email: String, username: String, password: String) {
        // Checks run in this order: the ban, then network access, then the lookup, so a banned
        // user causes no database read.
        if (isTempBanned()) {
            showToast("You have tried too many times, please wait 5 minutes")
        } else if (isNetworkConnected()) {
            progressDialog?.show()
            // Names are looked up lowercased, so Alice and alice collide.
            usernamesRef.child(username.toLowerCase()).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // On a free name the progress dialog stays up; createAccount dismisses it when
                    // the Auth task completes.
                    if (!dataSnapshot.exists()) {
                        createAccount(email, username, password)
                    } else {
                        setFieldsVisible(true)
                        // Each clash counts toward the ban in countAttempt.
                        countAttempt()
                        txt_username_label.text = "Username already in use"
                        txt_username_label.setTextColor(ContextCompat.getColor(this@ActivitySignupEmail, R.color.red))
                        val progressDialog = this@ActivitySignupEmail.progressDialog
                        // Dismissing is skipped once the activity is finishing, because the
                        // callback can arrive while the screen is closing.
                        if (progressDialog != null && !isFinishing) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss()
                            }
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    progressDialog?.dismiss()
                    showToast("Error occured. Please check your internet connection")
                }
            })
        } else {
            showToast("You need an internet connection")
        }
    }

    // Scans only direct children for the key username, so an empty or missing snapshot gives
    // false.
    private fun hasUsername(snapshot: DataSnapshot): Boolean {
        snapshot.children.forEach {
            if (it.key == "username") {
                return true
            }
        }
        return false
    }

    private fun createAccount(email: String, username: String, password: String) {

        // Creates the Firebase Auth user; the listener is bound to this activity, so it is removed
        // when the activity stops.
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        progressDialog?.dismiss()

                        if (task.isSuccessful) {
                            // Stores the typed username under myNameNew before the account is
                            // saved.
                            setStringPref("myNameNew", username)
                            // A new account is built when none was loaded or the users lookup yields null
                            accountNew?.let {
                                loadAccount(it)
                                val uid = auth.currentUser!!.uid
                                saveAccount(uid, it)
                                // Keyed by the lowercased saved name, the same key loadOldAccount read
                                // from.
                                mRootRef.child("users").child(name.toLowerCase()).removeValue()
                            } ?: run {
                                if (isInputValid()) {
                                    val newAccount = buildAccount()
                                    loadAccount(newAccount)
                                    val uid = auth.currentUser!!.uid
                                    saveAccount(uid, newAccount)
                                } else {
                                    val newAccount = DalnevikAccountNew(username, country, creationApp = applicationContext.packageName)
                                    loadAccount(newAccount)
                                    val uid = auth.currentUser!!.uid
                                    saveAccount(uid, newAccount)
                                }
                            }
                            val intent = Intent(this@ActivitySignupEmail, ActivityBackground::class.java)
                            // NEW_TASK together with CLEAR_TASK drops this screen and the rest of
                            // the back stack, so Back from ActivityBackground does not return to
                            // sign-up.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            intent.putExtra("menuItem", 1)
                            startActivity(intent)
                            // Clears the old name preference, after the new name was already
                            // written as myNameNew.
                            setStringPref("myName", "")

                        } else {
                            txt_email_label.text = "E-mail already in use"
                            txt_email_label.setTextColor(ContextCompat.getColor(this@ActivitySignupEmail, R.color.red))
                        }
                    }
                })
    }

    // Carries the games, friends and missions of the older record into the new account type; name
    // and country come from the current inherited values, and creationApp from this app's package
    // name.
    private fun prepareAccount(account: DalnevikAccount) {
        accountNew = DalnevikAccountNew(
                name,
                country,
                account.games,
                account.friends,
                account.missions,
                applicationContext.packageName

        )
    }

    // Any edit restores the default labels, so an error vanishes as soon as the user types; the
    // e-mail watcher does so only while that field is non-empty.
    fun addTextWatchers() {

        edt_signup_email.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (edt_signup_email.text.toString() != "") {
                    initLabels()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        edt_signup_username.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                initLabels()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        edt_signup_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                initLabels()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    // passwordVisible true means the text is shown. A null transformation method shows plain text,
    // and a PasswordTransformationMethod masks it again. Example: from the start value false, the
    // first tap shows the password and the visible icon.
    fun togglePasswordVisible() {
        if (passwordVisible) {
            img_password_visible.setImageResource(R.drawable.ic_not_visible)
            edt_signup_password.transformationMethod = PasswordTransformationMethod()
        } else {
            img_password_visible.setImageResource(R.drawable.ic_visible)
            edt_signup_password.transformationMethod = null
        }
        // Moves the cursor back to the end of the text after the transformation changes.
        edt_signup_password.setSelection(edt_signup_password.text.length)
        passwordVisible = !passwordVisible
    }

}
