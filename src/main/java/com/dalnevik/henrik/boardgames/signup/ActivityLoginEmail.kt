/*
 * Signs a user in with e-mail and app password through Firebase Auth, then loads their account
 * record from the database and opens the main screen. Login starts from either the login button or
 * the keyboard's done action on the password field. Both go through attemptLogin, which checks a
 * time-limited ban kept in preferences, then through validateAndSignIn, signIn and
 * loadAccountRecord. The loading dialog is shown before the auth call and hidden by whichever step
 * ends the flow. Failed sign-ins are counted in wrongPasswordCount, and every fifth failure writes
 * a five-minute ban under the same preference key the registration screen uses.
 */
package com.dalnevik.henrik.boardgames.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.dalnevik.henrik.boardgames.ActivityBackground
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.boardgames.isPasswordValid
import com.dalnevik.henrik.boardgames.isValidEmail
import com.dalnevik.henrik.boardgames.setVisible
import com.dalnevik.henrik.boardgames.account.ActivityAccountLogin
import com.dalnevik.henrik.boardgames.account.ActivityForgotPassword
import com.dalnevik.henrik.boardgames.account.DalnevikAccountNew
import com.dalnevik.henrik.fiveinarow.R

class ActivityLoginEmail : ActivityBaseNew() {
    /**
     * Created in onCreate and shown for the whole auth-plus-database sequence. It is not
     * cancellable and hides its buttons, so the user waits for a result.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var auth: FirebaseAuth
    /**
     * In-memory count of wrong sign-ins since the screen opened or since the last ban.
     */
    private var wrongPasswordCount = 0

    // Returns true while a stored temporary ban has not yet expired
    private fun isTempBanned(): Boolean {
        val curTime = System.currentTimeMillis()
        val tempBan = getStringPref("password_tempban")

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
     * Undoes the red error texts set by validateAndSignIn. The text watchers call it on every edit
     * of either field.
     */
    private fun resetLabels() {
        findViewById<TextView>(R.id.txt_email_label).setText("E-mail")
        findViewById<TextView>(R.id.txt_email_label).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.darkBlack
            )
        )
        findViewById<TextView>(R.id.txt_password_label).setText("App Password")
        findViewById<TextView>(R.id.txt_password_label).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.darkBlack
            )
        )
    }

    private fun recordFailedAttempt() {
        // This toast appears on every failure, including the one that triggers the ban.
        showToast("E-mail and password do not match")

        // Worked count: failures 1 to 4 raise the counter from 0 to 4. The fifth finds 4, stores a
        // ban ending 300000 ms (five minutes) from now and resets to 0.
        if (wrongPasswordCount == 4) {
            showToast("You have entered wrong password too many times, please wait 5 minutes")
            setStringPref("password_tempban", (System.currentTimeMillis() + 300000).toString())
            wrongPasswordCount = 0
        }
        else
        {
            wrongPasswordCount += 1
        }
    }

    private fun attemptLogin() {
        // An active ban is reported with a toast, and no validation or network call happens.
        if (isTempBanned()) {
            showToast("You have entered wrong password too many times, please wait 5 minutes")
        }
        else
        {
            val email =
                findViewById<EditText>(R.id.edt_email)
                    .text
                    .toString()
            val password =
                findViewById<EditText>(R.id.edt_password)
                    .text
                    .toString()

            validateAndSignIn(email, password)
        }
    }

    private fun loadAccountRecord(uid: String) {
        // Reads the record once at usersNew/<uid>, so no listener stays attached after the result
        // arrives.
        val userRef = getRootRef().child("usersNew").child(uid)

        userRef.addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }

                // If the record is missing or cannot map to DalnevikAccountNew, account is null and
                // nothing more happens: the dialog is already hidden and the screen stays open.
                val account = snapshot.getValue(DalnevikAccountNew::class.java)

                if (account != null) {
                    finishLogin(account)
                }
            }

            // A failed read also hides the dialog so the screen is usable again. No sign-out is
            // done here, so the Auth session from signIn remains.
            override fun onCancelled(error: DatabaseError) {
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                }

                showToast("Error occured. Check your internet connection.")
            }
        })
    }

    fun addTextWatchers() {
        findViewById<EditText>(R.id.edt_email).addTextChangedListener(object :
            TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                // Both watchers reset the labels on any change, even when the field becomes empty.
                resetLabels()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })

        findViewById<EditText>(R.id.edt_password).addTextChangedListener(object :
            TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                resetLabels()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The forgot-password and convert-account screens are both started with 987, so an OK
        // result from either one shows this same toast.
        if (requestCode == 987 && resultCode == Activity.RESULT_OK) {
            showToast("An e-mail has been sent")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_email)

        progressDialog = ProgressDialog(this)
        progressDialog!!.setTitle(getString(R.string.loading))
        progressDialog!!.setCancelable(false)
        progressDialog!!.hideButtons()

        findViewById<TextView>(R.id.txt_forgot_password).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                startActivityForResult(
                    Intent(
                        this@ActivityLoginEmail,
                        ActivityForgotPassword::class.java
                    ),
                    987
                )
            }
        })

        findViewById<TextView>(R.id.txt_convert_account).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                startActivityForResult(
                    Intent(this@ActivityLoginEmail, ActivityAccountLogin::class.java),
                    987
                )
            }
        })

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<Button>(R.id.btn_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                attemptLogin()
            }
        })

        findViewById<EditText>(R.id.edt_password).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the done action starts a login and returns true to consume it. Other
                // actions return false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin()
                    return true
                }

                return false
            }
        })

        // Assigned after the listeners are attached. Click handling cannot reach signIn before
        // onCreate returns, so auth is ready by then.
        auth = Firebase.auth

        addTextWatchers()

        // Visibility of both links depends on whether the stored myName preference is empty.
        setVisible(findViewById<TextView>(R.id.txt_forgot_password), getStringPref("myName") == "")
        setVisible(findViewById<TextView>(R.id.txt_convert_account), getStringPref("myName") == "")
    }

    private fun finishLogin(account: DalnevikAccountNew) {

        // myName is cleared before loadAccount is given the record.
        setStringPref("myName", "")
        loadAccount(account)
        val intent =  Intent(this, ActivityBackground::class.java)
        // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so back from the
        // main screen cannot return to this login flow. menuItem 1 is passed to that screen as an
        // extra.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("menuItem", 1)
        startActivity(intent)
        finish()
    }

    private fun signIn(email: String, password: String) {
        if (progressDialog != null) {
            progressDialog!!.show()
        }
        // The listener is registered with this activity, so Firebase drops the callback if the
        // activity stops before the task completes.
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    // On success the loading dialog stays visible until loadAccountRecord's database read
                    // finishes and hides it.
                    if (task.isSuccessful) {
                        val uid = auth.currentUser!!.uid

                        loadAccountRecord(uid)
                    } else {
                        // Failure hides the dialog here, since no database read follows.
                        if (progressDialog != null) {
                            progressDialog!!.dismiss()
                        }

                        recordFailedAttempt()
                    }
                }
            })

    }

    private fun validateAndSignIn(email: String, password: String) {
        var bothValid: Boolean = true
        // Both checks always run, so both labels can turn red on one attempt. signIn is called
        // only when neither check failed.
        if (!isValidEmail(email)) {
            bothValid = false
            findViewById<TextView>(R.id.txt_email_label)
                .text = "E-mail - Please enter a valid e-mail address"
            findViewById<TextView>(R.id.txt_email_label).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.red
                )
            )
        }

        if (!isPasswordValid(password)) {
            bothValid = false
            findViewById<TextView>(R.id.txt_password_label)
                .text = "App Password 6-19 characters"
            findViewById<TextView>(R.id.txt_password_label).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.red
                )
            )
        }

        if (bothValid) {
            signIn(email, password)
        }
    }
}
