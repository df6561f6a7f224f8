package com.taldevik.launcher.stores.xbox

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Fetches Xbox Cloud Gaming sessions in the `:xboxcloud` process, where the guest backend's
 * `cloud-token` runs, and hands them to the main process as a Bundle
 * ([XboxCloudSession.toBundle]); a failure comes back as an "error" entry.
 */
class XboxCloudTokenService : Service() {
    private lateinit var worker: HandlerThread
    private lateinit var messenger: Messenger

    override fun onCreate() {
        super.onCreate()
        worker = HandlerThread("xbox-cloud-token").also { it.start() }
        messenger = Messenger(Handler(worker.looper) { msg -> answer(msg); true })
    }

    private fun answer(msg: Message) {
        val account = msg.data.getString(KEY_ACCOUNT).orEmpty()
        val reply = try {
            XboxCloudSession.toBundle(XboxCloudSession.get(applicationContext, account))
        } catch (e: Exception) {
            Bundle().apply { putString("error", e.message ?: e.javaClass.simpleName) }
        }
        runCatching { msg.replyTo?.send(Message.obtain().apply { data = reply }) }
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        worker.quitSafely()
        super.onDestroy()
    }

    companion object {
        private const val KEY_ACCOUNT = "account"

        /**
         * Asks the service for [account]'s session and waits up to [timeoutSeconds]; null when
         * the service could not be reached or did not answer in time. Not on the main thread.
         */
        fun request(context: Context, account: String, timeoutSeconds: Long): Bundle? {
            val app = context.applicationContext
            val done = CountDownLatch(1)
            var answer: Bundle? = null
            val replies = HandlerThread("xbox-cloud-reply").also { it.start() }
            val replyTo = Messenger(Handler(replies.looper) { msg -> answer = msg.data; done.countDown(); true })
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    val ask = Message.obtain().apply {
                        data = Bundle().apply { putString(KEY_ACCOUNT, account) }
                        this.replyTo = replyTo
                    }
                    runCatching { Messenger(service).send(ask) }.onFailure { done.countDown() }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    done.countDown()
                }
            }
            return try {
                val bound = app.bindService(
                    Intent(app, XboxCloudTokenService::class.java), connection, Context.BIND_AUTO_CREATE,
                )
                if (!bound) return null
                done.await(timeoutSeconds, TimeUnit.SECONDS)
                answer
            } finally {
                runCatching { app.unbindService(connection) }
                replies.quitSafely()
            }
        }
    }
}
