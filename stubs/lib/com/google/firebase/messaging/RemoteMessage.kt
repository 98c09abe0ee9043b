// Stand-in for firebase-messaging (not served): one push message, built from a Bundle of its string data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    val data: Map<String, String> = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()

    override fun toString(): String = "RemoteMessage(data=$data)"
}
