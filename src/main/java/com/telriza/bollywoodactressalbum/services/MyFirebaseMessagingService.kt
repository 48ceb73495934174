/*
 * Turns a data message with a JSON "result" entry into a system notification that opens
 * MainActivity. onMessageReceived parses the JSON into a TabItem. constructPendingIntent copies
 * its name, aid, title and titleid into a GalleryList extra, and sendNotification builds the
 * notification and posts it. When the item has an image URL, the picture is downloaded first and
 * put into an expanded layout. A message without "result" produces no notification.
 */
package com.telriza.bollywoodactressalbum.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.widget.RemoteViews

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.telriza.bollywoodactressalbum.R
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.models.TabItem
import com.telriza.bollywoodactressalbum.ui.MainActivity

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {

    internal var mNotificationManager: NotificationManager? = null
    /**
     * Every post uses this same id, so a new notification replaces any earlier one still showing.
     */
    internal var notificationId = 101
    /**
     * Holds the last built notification, because the expanded image view is attached to the built
     * object, after build() and before notify.
     */
    var finalNotification: Notification? = null


    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        val result = message?.data?.get("result")

        if(result != null) {
            // Gson fills TabItem from matching JSON field names. Malformed JSON throws out of this
            // method, and nothing is posted.
            val item = Gson().fromJson(result, TabItem::class.java)

            constructPendingIntent(item)
        }
    }

    private fun getNotificationIcon(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return R.drawable.album_icon
        }
        return R.drawable.album_icon
    }

    /* Show the notification */
    fun sendNotification(contentIntent: PendingIntent, gcmMessage: TabItem) {

        mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val image = gcmMessage.image

        //Building notification layout
        val notificationBuilder = Notification.Builder(applicationContext)
                .setSmallIcon(getNotificationIcon())
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX) //    show notification on top
                .setContentTitle(gcmMessage.title)
                .setContentText(gcmMessage.title)
                .setStyle(Notification.BigTextStyle().bigText(gcmMessage.title))
                .setContentIntent(contentIntent)

        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Vibration and sound are chosen independently. With both flags false, the notification
        // neither vibrates nor gets a sound set here.
        if (gcmMessage.isVibrate)
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE)
        if (gcmMessage.isSound)
            notificationBuilder.setSound(alarmSound)
        finalNotification = notificationBuilder.build()

        // Without an image URL only the text notification is shown. If the download fails, the
        // expanded layout still gets the title but its image view receives a null bitmap.
        if (image != null) {
            /* Show Big picture*/
            val contentView = RemoteViews(applicationContext.packageName, R.layout.notifications_layout_big_image)
            contentView.setImageViewBitmap(R.id.image, getBitmapFromURL(image))
            contentView.setTextViewText(R.id.title, gcmMessage.title)
            if (finalNotification != null) {
                finalNotification!!.bigContentView = contentView
            }
        }
        if (mNotificationManager != null) {
            mNotificationManager!!.notify(notificationId, finalNotification)
        }
    }

    // Converting URL into bitmap, so as to show image in the notification
    fun getBitmapFromURL(src: String): Bitmap? {
        // Blocks until the whole image is downloaded. Any IOException is logged and yields null,
        // and decodeStream itself returns null when the bytes are not a decodable image.
        try {
            val url = URL(src)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // The finally block closes the stream and disconnects whether decoding returns or
            // throws.
            try {
                return BitmapFactory.decodeStream(input)
            } finally {
                input.close()
                connection.disconnect()
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }


    private fun constructPendingIntent(item: TabItem) {

        val galleryList = GalleryList()


        galleryList.name = item.name
        galleryList.aid = item.aid
        galleryList.title = item.title
        galleryList.titleid = item.titleid

        val i = Intent(this@MyFirebaseMessagingService, MainActivity::class.java)
        i.putExtra("item", galleryList)

        // The request code is the current time truncated to Int. Notifications created in
        // different milliseconds therefore get separate PendingIntents, each with its own item
        // extra. FLAG_UPDATE_CURRENT only replaces extras when two codes coincide.
        val contentIntent: PendingIntent = PendingIntent.getActivity(
                this, System.currentTimeMillis().toInt(), i, PendingIntent.FLAG_UPDATE_CURRENT)
        sendNotification(contentIntent, item)

    }
}
