/*
 * Small activity helpers: a short toast, a drawable resource id looked up by name (0 when none
 * exists), and a block run on the main looper after a delay.
 */
package com.fendator.capacitor.util.activity

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

fun Activity.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun getDrawableIdentifier(context: Context, name: String): Int =
    context.resources.getIdentifier(name, "drawable", context.packageName)

fun Activity.runOnUiThreadWithDelay(delayMillis: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, delayMillis)
}
