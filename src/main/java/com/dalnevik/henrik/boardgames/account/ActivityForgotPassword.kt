/*
 * Lets the user request a Firebase password-reset e-mail. The address is checked with isValidEmail
 * before anything is sent, and a non-cancelable progress dialog is shown while the request runs.
 * On success the screen returns RESULT_OK to its caller and closes; on failure it only shows a
 * toast and stays open, so the user can correct the address and retry.
 */
package com.dalnevik.henrik.boardgames.account

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.fiveinarow.R
import com.dalnevik.henrik.boardgames.isValidEmail
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ActivityForgotPassword : ActivityBaseNew() {
    private var loadingDialog: ProgressDialog? = null

    private fun sendResetEmail(email: String) {
        loadingDialog?.show()
        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    loadingDialog?.dismiss()
                    if (task.isSuccessful) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        showToast("Could not send e-mail. Check your spelling and your internet connection.")
                    }
                }

            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        initRootRef()
        loadingDialog = ProgressDialog(this)
            .apply {
                setTitle(getString(R.string.loading))
                // Because the dialog cannot be cancelled, only the completion callback closes it.
                setCancelable(false)
                hideButtons()
            }

        btn_back.setOnClickListener {
            onBackPressed()
        }

        btn_send_email.setOnClickListener {
            if (isValidEmail(edt_email.text.toString())) {
                sendResetEmail(edt_email.text.toString())
            } else {
                showToast("Invalid e-mail")
            }
        }
    }
}
