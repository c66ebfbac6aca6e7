/*
 * Signs a user in with an old username-and-password account kept in the Realtime Database and
 * moves that account to the new format. A login first checks a temporary ban stored in
 * preferences, then reads users/<lowercased name>/account to match the password, then reads the
 * whole users/<name> node. It then signs in anonymously with Firebase Auth, saves the converted
 * account under the new uid and deletes the old node. The progress dialog shown once the name
 * passes validation is dismissed on every failing branch and on success.
 */
package com.dalnevik.henrik.boardgames.account

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.dalnevik.henrik.boardgames.ActivityBackground
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.activity_account_login.*

class ActivityAccountLogin : ActivityBaseNew() {
    private var loadingDialog: ProgressDialog? = null
    // Counts consecutive wrong logins for this activity instance only; it is not stored, so it
    // starts again at zero when the activity is recreated.
    private var wrongPasswordCount = 0
    private lateinit var auth: FirebaseAuth

    // True while the temporary ban after too many wrong passwords is still running
    private fun isTempBanned(): Boolean {
        val time = System.currentTimeMillis()
        // The ban end is kept as epoch milliseconds in a string preference; when none is stored
        // the check falls through to false.
        val end = getStringPref("password_tempban")
        if (end != "") {
            return if (time < end.toLong()) {
                true
            } else {
                false
            }
        }
        return false
    }

    private fun recordFailedAttempt() {
        loadingDialog?.dismiss()
        edt_password.setText("")
        // The ban starts on the fourth wrong attempt: failures one to three raise the count
        // 0→1→2→3, and the next failure finds 3. Example: a ban set at time T stores T + 300000
        // ms.
        if (wrongPasswordCount == 3) {
            showToast("You have entered wrong password too many times, please wait 5 minutes")
            setStringPref("password_tempban", (System.currentTimeMillis() + 1000 * 60 * 5).toString())
            // Because the count resets here, four more wrong attempts are needed after the ban
            // ends before the next ban.
            wrongPasswordCount = 0
        } else {
            wrongPasswordCount++
            showToast("Username or password is wrong")
        }
    }

    private fun attemptLogin(username: String, password: String) {
        if (isTempBanned()) {
            showToast("You have entered wrong password too many times, please wait 5 minutes")
        } else {
            // A non-null result from loginErrorOrNULL is shown as a toast and stops the login
            // before any database read.
            val showError = loginErrorOrNULL(username)
            if (showError != null) {
                showToast(showError)
            } else {
                loadingDialog?.show()
                // Names match case-insensitively: the lowercased name is the database key and is
                // also compared with the stored username lowercased, so "Anna" and "anna" reach
                // the same account.
                val usernameLower = username.toLowerCase()
                mRootRef.child("users")
                    .child(usernameLower)
                    .child("account")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            loadingDialog?.dismiss()
                            showToast("Error occured. Please check your internet connection")
                        }

                        override fun onDataChange(snapshot: DataSnapshot) {
                            val account = snapshot.getValue(Account::class.java)
                            if (account != null) {
                                val usernameDatabase = account.username.toLowerCase()
                                // The password comparison is exact and case-sensitive; a mismatch
                                // and a missing account node each count as one failed attempt.
                                if (usernameDatabase == usernameLower && account.password == password) {
                                    loadOldAccount(usernameLower)
                                } else {
                                    recordFailedAttempt()
                                }
                            } else {
                                recordFailedAttempt()
                            }
                        }
                    })
            }
        }
    }

    // This second read, made only after the password matched, maps the full users/<name> node into
    // the old layout that convert turns into the new one.
    private fun loadOldAccount(usernameLower: String) {
        mRootRef.child("users")
            .child(usernameLower)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    loadingDialog?.dismiss()
                    showToast("Error occured. Please check your internet connection")
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    val myUser = snapshot.getValue(DalnevikAccount::class.java)
                    if (myUser != null) {
                        signInWithFirebase(myUser)
                    } else {
                        loadingDialog?.dismiss()
                        showToast("Error occured. Please check your internet connection")
                    }
                }

            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login)
        loadingDialog = ProgressDialog(this)
            .apply {
                setTitle(getString(R.string.loading))
                setCancelable(false)
                hideButtons()
            }
        auth = Firebase.auth

        txt_forgot_password.setOnClickListener {
            // Request code 987 tags the forgot-password screen, which returns RESULT_OK after a
            // reset e-mail is sent.
            startActivityForResult(Intent(this, ActivityForgotPassword::class.java), 987)
        }
        btn_back.setOnClickListener {
            onBackPressed()
        }

        btn_login.setOnClickListener {
            val username = edt_username.text.toString()
            attemptLogin(username, edt_password.text.toString())
        }

        // The keyboard's Done action submits the same way as the login button; returning true
        // consumes that action, and any other action is left to default handling.
        edt_password.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val username = edt_username.text.toString()
                attemptLogin(username, edt_password.text.toString())
                true
            } else {
                false
            }
        }
    }

    private fun signInWithFirebase(myUser: DalnevikAccount) {
        auth.signInAnonymously()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // A local copy lets the null check and the dismiss use the same value; the
                    // dialog is only touched while the activity is not finishing.
                    val loadingDialog = this.loadingDialog
                    if (loadingDialog != null && !isFinishing) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss()
                        }
                    }
                    val account = myUser.convert()
                    // Stores the name under the new preference key and clears the old key.
                    setStringPref("myNameNew", account.username)
                    setStringPref("myName", "")
                    loadAccount(account)
                    // After a successful anonymous sign-in the current user is set, and its uid
                    // becomes the key for the converted account.
                    val uid = auth.currentUser!!.uid
                    saveAccount(uid, account)
                    // The old node is deleted only after saveAccount has been called with the
                    // converted data; a later login with the old name then finds no account and
                    // counts as a failed attempt.
                    mRootRef.child("users").child(account.username.toLowerCase()).removeValue()
                    val intent = Intent(this, ActivityBackground::class.java)
                    // Clearing the task drops this login screen and the screens under it, so Back
                    // does not return here.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("menuItem", 1)
                    startActivity(intent)
                } else {
                    loadingDialog?.dismiss()
                    showToast("Error occured. Please check your internet connection")
                }
            }
    }

    // Builds the new account format from the old one, defaulting the country to "US"
    private fun DalnevikAccount.convert(): DalnevikAccountNew {
        // Throws if the old record has no nested account; creationApp is set to this app's package
        // name.
        return DalnevikAccountNew(username, account!!.countryISO ?: "US", games, friends, missions, applicationContext.packageName)
    }
}
