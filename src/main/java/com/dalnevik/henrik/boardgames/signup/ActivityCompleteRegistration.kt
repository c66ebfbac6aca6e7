/*
 * Lets a user who is already signed in attach an e-mail and app password to that sign-in, then
 * saves an account record and closes the screen. A click on the continue button checks a
 * time-limited ban stored in preferences, validates the two fields, then links the credential
 * through Firebase Auth while a non-cancellable loading dialog is shown. Failed links are counted
 * in failedAttempts, and the seventh failure writes a ban timestamp five minutes ahead. Editing
 * the fields restores the label texts and colours that validation or a failed link turned red.
 */
package com.dalnevik.henrik.boardgames.signup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.boardgames.isPasswordValid
import com.dalnevik.henrik.boardgames.isValidEmail
import com.dalnevik.henrik.fiveinarow.R

class ActivityCompleteRegistration : ActivityBaseNew() {
    /**
     * Assigned in onCreate only when the screen is set up, and read by createAccount, so a link
     * can only start after that setup.
     */
    private lateinit var auth: FirebaseAuth
    private var progressDialog: ProgressDialog? = null
    /**
     * Failures since this screen opened or since the last ban. It is kept only in memory, so a new
     * instance starts at 0, while the ban itself persists in preferences.
     */
    private var failedAttempts = 0

    // Counts a failed attempt; after too many, stores a five-minute ban
    private fun recordFailedAttempt() {
        // Worked count: failures 1 through 6 raise the counter from 0 to 6. The seventh finds 6,
        // so it writes the ban and starts over at 0 instead of counting.
        if (failedAttempts == 6) {
            showToast("You have tried too many times, please wait 5 minutes")
            // The ban end is stored as epoch milliseconds in text, 300000 ms (five minutes) after
            // now. The login screen reads and writes the same key, so a ban set here also blocks
            // sign-in there.
            setStringPref("password_tempban", (System.currentTimeMillis() + 300000).toString())
            failedAttempts = 0
        }
        else
        {
            failedAttempts += 1
        }
    }

    // Returns true while a stored temporary ban has not yet expired
    private fun isTempBanned(): Boolean {

        val curTime = System.currentTimeMillis()
        val tempBan = getStringPref("password_tempban")
        // An empty value means no ban was stored. Example: with a stored value of 1000 and a clock
        // at 999 this returns true; at 1000 or later it returns false. An expired value is left in
        // place.
        if (tempBan != "") {
            if (curTime >= tempBan.toLong()) {
                return false
            } else {
                return true
            }
        }

        return false
    }

    /**
     * Restores both labels to their default text and dark colour, undoing the red error states set
     * by validateAndSignUp and createAccount.
     */
    private fun resetLabels() {
        findViewById<TextView>(R.id.txt_email_label).text = "E-mail"
        findViewById<TextView>(R.id.txt_email_label).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.darkBlack
            )
        )
        findViewById<TextView>(R.id.txt_password_label).text = "App Password"
        findViewById<TextView>(R.id.txt_password_label).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.darkBlack
            )
        )
    }

    fun addTextWatchers() {

        findViewById<EditText>(R.id.edt_signup_email).addTextChangedListener(object :
            TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                // Only a non-empty e-mail field clears the errors, so deleting the whole address
                // leaves a red label showing.
                if (findViewById<EditText>(R.id.edt_signup_email).text.toString() != "") {
                    resetLabels()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })

        findViewById<EditText>(R.id.edt_signup_password).addTextChangedListener(object :
            TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                // Any password edit, including clearing the field, resets both labels.
                resetLabels()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout, watchers, dialog, auth and the click listener are set up only when
        // finishIfNoBundle returns true; otherwise none of them are initialised.
        if (finishIfNoBundle(savedInstanceState)) {
            setContentView(R.layout.activity_complete_registration)

            initRootRef()
            addTextWatchers()

            progressDialog = ProgressDialog(this)
            progressDialog!!.setTitle(getString(R.string.loading))
            progressDialog!!.setCancelable(false)
            progressDialog!!.hideButtons()

            auth = Firebase.auth

            findViewById<Button>(R.id.btn_signup_continue).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    // While a ban is active the click is ignored and no message is shown.
                    if (!isTempBanned()) {
                        val email = findViewById<EditText>(R.id.edt_signup_email).text.toString()
                        val password =
                            findViewById<EditText>(R.id.edt_signup_password).text.toString()

                        validateAndSignUp(email, password)
                    }
                }
            })
        }
    }

    private fun createAccount(email: String, password: String) {
        if (progressDialog != null) {
            progressDialog!!.show()
        }
        val credential = EmailAuthProvider.getCredential(email, password)

        // Requires a signed-in current user. The e-mail credential is linked to that user instead
        // of creating a new one, so the uid read on success belongs to the same user.
        auth.currentUser!!.linkWithCredential(credential)
            .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (progressDialog != null) {
                        progressDialog!!.dismiss()
                    }

                    // The account record is saved under the current user's uid, and only after
                    // that is the screen closed.
                    if (task.isSuccessful) {
                        val account = buildAccount()

                        val uid = auth.currentUser!!.uid

                        saveAccount(uid, account)

                        finish()
                    } else {
                        // Every failure, whatever its cause, counts toward the ban and is shown as
                        // the e-mail being in use.
                        recordFailedAttempt()

                        findViewById<TextView>(R.id.txt_email_label).text = "E-mail already in use"
                        findViewById<TextView>(R.id.txt_email_label).setTextColor(
                            ContextCompat.getColor(this@ActivityCompleteRegistration, R.color.red)
                        )
                    }
                }
            })

    }

    private fun validateAndSignUp(email: String, password: String) {
        // The e-mail is checked first. When it is invalid the password is not checked, so only one
        // label turns red per click.
        if (isValidEmail(email)) {
            if (isPasswordValid(password)) {
                createAccount(email, password)
            } else {
                findViewById<TextView>(R.id.txt_password_label).text = "Password 6-19 characters"
                findViewById<TextView>(R.id.txt_password_label).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.red
                    )
                )
            }
        } else {
            findViewById<TextView>(R.id.txt_email_label).text = "E-mail - Invalid e-mail address"
            findViewById<TextView>(R.id.txt_email_label).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.red
                )
            )
        }
    }
}
