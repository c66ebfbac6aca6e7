/*
 * Receives push messages and copies selected data fields into the default shared preferences. Each
 * recognized key is checked on its own, and a missing key leaves its stored value unchanged.
 * Numeric fields are parsed with toInt before storing. A private helper builds a notification
 * whose tap opens ActivityFriends.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.preference.PreferenceManager

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dalnevik.henrik.boardgames.ActivityFriends
import com.inmobi.ads.R

@Keep
class MyFirebaseMessageService() : FirebaseMessagingService(){

    /**
     * Wraps a main/launcher intent for ActivityFriends, started as a new task, in a one-shot
     * PendingIntent. It then posts a notification with the default notification sound that
     * dismisses itself when tapped.
     */
    private fun sendNotification() {

        val intent = Intent(this, ActivityFriends::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val pendingIntent = PendingIntent.getActivity(this, 321312/* Request code */, intent, PendingIntent.FLAG_ONE_SHOT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this)
                .setContentTitle("hej")
                .setContentText("hej")
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.common_google_signin_btn_icon_dark)
                .setColor(Color.parseColor("#FFD600"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
          val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Posting again with the same ID replaces the existing notification instead of adding a
        // second one.
        notificationManager.notify(321312/* ID of notification */, notificationBuilder.build())
    }



    /**
     * Each field gets its own editor and apply call, so a field is queued for saving as soon as it
     * is read; apply writes to disk asynchronously.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The ban value is stored as the raw string without parsing.
        val banned = remoteMessage.data["banned"]
        if(banned != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putString("banned",banned)
            edit.apply()
        }
        val premium = remoteMessage.data["premium"]
        if(premium != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putString("premium",premium)
            edit.apply()
        }
        // The username field is saved under the preference key myName.
        val username = remoteMessage.data["username"]
        if(username != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putString("myName",username)
            edit.apply()
        }
        // toInt throws NumberFormatException on a non-numeric value, which ends the handler;
        // fields saved earlier stay, and later fields are skipped.
        val exp = remoteMessage.data["exp"]?.toInt()
        if(exp != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putInt("myExp",exp)
            edit.apply()
        }
        val newMessage = remoteMessage.data["message"]
        if(newMessage != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putString("newMessage",newMessage)
            edit.apply()
        }
        // Per-game points are stored under keys of the form <Game>myOnlinePoints; for example
        // points_chess "1200" stores 1200 under ChessmyOnlinePoints.
        val connect4 = remoteMessage.data["points_connect4"]?.toInt()
        if(connect4 != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putInt("Connect4myOnlinePoints",connect4)
            edit.apply()
        }
        val checkers = remoteMessage.data["points_checkers"]?.toInt()
        if(checkers != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putInt("CheckersmyOnlinePoints",checkers)
            edit.apply()
        }
        val chess = remoteMessage.data["points_chess"]?.toInt()
        if(chess != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putInt("ChessmyOnlinePoints",chess)
            edit.apply()
        }
        val tictactoe = remoteMessage.data["points_tictactoe"]?.toInt()
        if(tictactoe != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putInt("TictactoemyOnlinePoints",tictactoe)
            edit.apply()
        }
        val reversi = remoteMessage.data["points_reversi"]?.toInt()
        if(reversi != null){
            val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
            edit.putInt("ReversimyOnlinePoints",reversi)
            edit.apply()
        }
    }
}
