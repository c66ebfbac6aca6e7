/*
 * Shows the start screen with login and sign-up buttons, but only when the app's package name
 * starts with the pname string. It starts the ads SDK, calls initRootRef and picks a header image
 * depending on whether this is the board games app or a single-game app. When this activity is the
 * task root and the user already has a stored name without being logged in, or has a username, it
 * opens ActivityBackground and closes itself, so the buttons never show. When it is not the task
 * root, it closes at once.
 */
package com.dalnevik.henrik.boardgames

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.dalnevik.henrik.boardgames.signup.ActivityLoginEmail
import com.dalnevik.henrik.fiveinarow.R

class MainActivity : ActivityBaseNew() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Everything below, including both button handlers, runs only when the package check
        // passes.
        if(applicationContext.packageName.startsWith(getString(R.string.pname))) {
            MobileAds.initialize(this, OnInitializationCompleteListener {})
            initRootRef()
            val textViewName:TextView = findViewById(R.id.txt_app_name)
            textViewName.text = getString(R.string.app_name_label)
            val btnHaveAccount:Button = findViewById(R.id.btn_i_have_account)
            val btnNewAccount:Button = findViewById(R.id.btn_new_account)

            btnHaveAccount.setOnClickListener {
                // Have account: email login
                openEmailLogin()
            }
            btnNewAccount.setOnClickListener {
                // New account: username creation
                openChooseName()
            }

            // Set the current game unless this is the board games app:
            if(!isBoardGamesApp()) {
                // Each launch of a single-game app overwrites the stored currentGame with that
                // app's start id before the header image is chosen.
                setStringPref("currentGame", getString(R.string.app_start_id))
                val imgHeader:ImageView = findViewById(R.id.img_header)
                imgHeader.setImageResource(getCurrentGame().headerImageRes)
            } else {
                val imgHeader:ImageView = findViewById(R.id.img_header)
                imgHeader.setImageResource(R.drawable.ic_header_boardgames)
            }

            // If other activities sit below this one in the task, finishing it returns to them
            // instead of showing the start screen again.
            if(isTaskRoot) {
                // For example, an empty name and no username keeps this screen shown with its two
                // buttons.
                if((name != "" && !isLoggedIn()) || hasUsername()) {
                    val intent = Intent(this, ActivityBackground::class.java)
                    intent.putExtra("menuItem", 1)
                    startActivity(intent)
                    // Finishing after starting ActivityBackground keeps Back from returning to the
                    // start screen.
                    finish()
                }
            } else {
                finish()
            }


        } else {
            // Crash on purpose when the package name does not match
            val notBoardGames = 1 / 0
        }
    }

    fun openEmailLogin() {
        // Existing account: log in by email
        startActivity(Intent(this@MainActivity, ActivityLoginEmail::class.java))
    }

    fun openChooseName() {
        // New account: choose a username
        startActivity(Intent(this@MainActivity, ActivityChooseName::class.java))
    }
}
