/* Stand-in for the Firebase Kotlin entry point, which can't be had here. */
package com.google.firebase.ktx

object Firebase
