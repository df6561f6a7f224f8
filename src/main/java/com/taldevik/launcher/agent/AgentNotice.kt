package com.taldevik.launcher.agent

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.ui.AgentPet

/**
 * A notification for "the agent stopped working and needs you".
 *
 * It is suppressed when the answer is already on screen: the pet is floating
 * (except for approvals), or the agent console itself is in front.
 */
object AgentNotice {
    private const val CHANNEL_ID = "agent_done"
    /**
     * One fixed id: each post replaces the previous notice, and clear removes whichever is
     * showing.
     */
    private const val NOTIFICATION_ID = 4108

    /** Why the agent stopped — only decides the title. */
    enum class Kind { DONE, FAILED, QUESTION, APPROVAL }

    /**
     * Silent no-op when the answer is on screen or there is no notification service.
     */
    fun post(context: Context, kind: Kind, text: String) {
        if (onScreen(context, kind)) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Re-creating an existing channel keeps the user's settings, so this is done on every
        // post.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.agent_done_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // Brings the existing front end forward on the agent tab.
        val open = PendingIntent.getActivity(
            context,
            2,
            Intent(context, FrontEndActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
                .putExtra("taldevik.nav", "agent"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = context.getString(
            when (kind) {
                Kind.DONE -> R.string.agent_done
                Kind.FAILED -> R.string.agent_done_failed
                Kind.QUESTION -> R.string.agent_done_question
                Kind.APPROVAL -> R.string.agent_done_approval
            },
        )
        // Posting is best effort; any failure from notify is dropped.
        runCatching {
            manager.notify(
                NOTIFICATION_ID,
                Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_session)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(Notification.BigTextStyle().bigText(text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .build(),
            )
        }
    }

    /** Removes the notice. */
    fun clear(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    private fun onScreen(context: Context, kind: Kind): Boolean {
        // Approvals still notify while the pet floats.
        if (AgentPet.floating && kind != Kind.APPROVAL) return true
        // The agent console is shown and the app is in the foreground: the
        // user is already looking at it.
        val fge = ActivityManager.RunningAppProcessInfo()
        // Fills in this process's importance.
        ActivityManager.getMyMemoryState(fge)
        // Lower importance values rank higher, so this holds for foreground or above; the console
        // count alone would match a backgrounded app.
        val frontEnd = AgentPet.agentOnScreen > 0 &&
            fge.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        return frontEnd
    }
}
