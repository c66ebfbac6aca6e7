/*
 * Account screen that shows the username and, for a registered user, the e-mail and buttons to
 * change the password, log out or delete the account. Each password action opens a dialog, checks
 * input with isPasswordValid, shows the shared loadingDialog, reauthenticates with a Firebase
 * e-mail credential and only then acts, dismissing loadingDialog on every completion path.
 * Deletion removes the database records first and restores them if removing the auth user fails.
 */
package com.dalnevik.henrik.boardgames.account

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.Helpclasses.GameDialog
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.boardgames.isPasswordValid
import com.dalnevik.henrik.boardgames.setVisible
import com.dalnevik.henrik.fiveinarow.R
import java.util.Locale

class ActivityAccount : ActivityBaseNew() {

    /**
     * Null until the end of onCreate; every use goes through ?. so nothing shows before that.
     */
    var loadingDialog: ProgressDialog? = null
        private set


    /**
     * Any exception while building the dialog is caught, so the dialog just does not appear.
     */
    private fun openDeleteAccountDialog() {
        try {
            val dialog = Dialog(this)
            val view = layoutInflater.inflate(R.layout.dialog_delete_account, null)
            dialog.setContentView(view)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            )
            // Opens the keyboard together with the focused password field.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

            val edtOldPassword = view.findViewById<EditText>(R.id.edt_delete_password)
            view.findViewById<Button>(R.id.btn_password_ok_delete).setOnClickListener {
                val pw = edtOldPassword.text.toString()
                if (isPasswordValid(pw)) {
                    dialog.dismiss()
                    loadingDialog?.show()
                    confirmDeleteAccount(pw)
                } else showToast("Password 6-19 characters")
            }
            edtOldPassword?.requestFocus()
            dialog.show()
        } catch (_: Exception) {}
    }

    /**
     * Both passwords must pass isPasswordValid and differ; otherwise a toast explains why and the
     * dialog stays open.
     */
    private fun openChangePasswordDialog() {
        try {
            val dialog = Dialog(this)
            val view = layoutInflater.inflate(R.layout.dialog_change_password, null)
            dialog.setContentView(view)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

            val edtOldPassword = view.findViewById<EditText>(R.id.edt_current_password)
            val edtNewPassword = view.findViewById<EditText>(R.id.edt_new_password)
            view.findViewById<Button>(R.id.btn_password_ok).setOnClickListener {
                val oldPass = edtOldPassword.text.toString()
                val newPass = edtNewPassword.text.toString()
                if (isPasswordValid(oldPass) && isPasswordValid(newPass)) {
                    if(oldPass != newPass) {
                        dialog.dismiss()
                        // loadingDialog is shown inside reauthenticateAndChangePassword, unlike
                        // the delete flow, which shows it here.
                        reauthenticateAndChangePassword(oldPass, newPass)
                    } else showToast("Old and new password are equal")
                } else showToast("Old and new password 6-19 characters")
            }
            edtOldPassword?.requestFocus()
            dialog.show()
        } catch (_: Exception) {}
    }

    /**
     * Firebase requires a recent sign-in for updatePassword, so the old password is checked first.
     * The !! on currentUser and email throws without a signed-in e-mail user; the button that
     * leads here is hidden for anonymous users.
     */
    private fun reauthenticateAndChangePassword(oldPassword: String, newPassword: String) {
        loadingDialog?.show()
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser!!
        val email = user.email!!
        val credential = EmailAuthProvider.getCredential(email, oldPassword)
        user.reauthenticate(credential).addOnCompleteListener { login ->
            if (login.isSuccessful) {
                user.updatePassword(newPassword).addOnCompleteListener { change ->
                    if (change.isSuccessful) {
                        loadingDialog?.dismiss()
                        showToast("Password successfully changed")
                    } else {
                        loadingDialog?.dismiss()
                        showToast("Error changing password")
                    }
                }
            } else {
                loadingDialog?.dismiss()
                showToast("Wrong password")
            }
        }
    }

    /**
     * Removes usersNew/uid and the username entry keyed in lowercase with the default locale; the
     * removals are started but not awaited.
     */
    private fun deleteUserRecordsFor(uid: String, userName: String) {
        getRootRef().child("usersNew").child(uid).removeValue()
        val usernames = getRootRef().child("usernames")
        usernames.child(userName.lowercase(Locale.getDefault())).removeValue()
    }

    /**
     * Reauthenticates with the entered password, deletes the database records, then removes the
     * Firebase user after a delay.
     */
    private fun confirmDeleteAccount(pw: String) {
        val instance = FirebaseAuth.getInstance()
        val user = instance.currentUser!!
        val uid = user.uid
        val email = user.email!!
        val credential = EmailAuthProvider.getCredential(email, pw)
        user.reauthenticate(credential).addOnCompleteListener { login ->
            if(login.isSuccessful) {
                // getUsername is read here, before the user is deleted, so the right usernames key
                // is removed.
                deleteUserRecordsFor(uid, getUsername())

                // The 1.5-second delay gives the removals time to start before deletion; signOut
                // runs only when delete succeeds, else the records are written back.
                val handler = Handler()
                handler.postDelayed({
                    user.delete().addOnCompleteListener { task ->
                        loadingDialog?.dismiss()
                        if (task.isSuccessful) {
                            signOut()
                        } else {
                            // uid was captured before deletion, so the records go back under the
                            // same key.
                            saveAccount(uid, buildAccount())
                            showToast("Error deleting account")
                        }
                    }
                }, 1500L)
            } else {
                loadingDialog?.dismiss()
                showToast("Wrong password")
            }
        }

    }

    /**
     * Confirming the second option calls signOut; cancelling just closes the dialog.
     */
    fun openLogoutDialog() {
        val loDialog = GameDialog(this)
        loDialog.showOptions(
                getString(R.string.log_out_question),
                null,
                getString(R.string.log_out_are_you_sure),
                getString(R.string.cancel),
                getString(R.string.log_out)
        ) {
            signOut()
        }
        // Red title marks the action as destructive.
        loDialog.setTitleColor(Color.parseColor("#ff1919"))
        loDialog.show()
    }

    /**
     * initRootRef runs before anything that calls getRootRef. Listeners are attached before
     * loadingDialog exists, but no click can arrive until onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        initRootRef()

        val etUsername = findViewById<EditText>(R.id.edt_username)
        etUsername.setText(getUsername())

        // A registered user sees the e-mail and the account buttons, an anonymous one the
        // unregistered text.
        if (!isAnonymous()) {
            val edtEmail = findViewById<EditText>(R.id.edt_account_email)
            val instance = FirebaseAuth.getInstance()
            // Not anonymous here, so a signed-in user is expected.
            val user = instance.currentUser!!
            val email = user.email
            edtEmail.setText(email)
        }

        else findViewById<EditText>(R.id.edt_account_email).setText("ACCOUNT NOT REGISTERED")

        // The three account buttons appear only for registered users.
        setVisible(findViewById<Button>(R.id.btn_change_password), !isAnonymous())
        setVisible(findViewById<Button>(R.id.btn_logout), !isAnonymous())
        setVisible(findViewById<Button>(R.id.btn_delete_account1), !isAnonymous())
        findViewById<ImageButton>(R.id.btn_back_account)?.setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(R.id.btn_logout)?.setOnClickListener {
            openLogoutDialog()
        }

        findViewById<Button>(R.id.btn_change_password).setOnClickListener {
            openChangePasswordDialog()
        }

        findViewById<Button>(R.id.btn_delete_account1).setOnClickListener {
            openDeleteAccountDialog()
        }

        // Not cancelable and without buttons, so only the code paths that call dismiss close it.
        loadingDialog = ProgressDialog(this).apply {
            setTitle(getString(R.string.loading))
            setCancelable(false)
            hideButtons()
        }
    }
}
