package com.jaldenor.keep

import android.os.Looper
import backend.BackendServer
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.ChatServer
import com.sendbird.android.SendBird
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Shared steps of the app's Robolectric tests: a fresh backend and chat service for each test, a
 * signed-in seed user, and a main looper run until the answers from other threads have come.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer

    @Before
    fun startServices() {
        server = BackendServer.start()
        server.reset()
        ChatServer.reset()
    }

    /** Stores a seed user's session as a finished login does: the user JSON and the token. */
    fun signIn(userId: Int) {
        val user = server.user(userId).deepCopy()
        user.remove("password")
        PreferenceUtils.setUserJson(user.toString())
        PreferenceUtils.setToken(server.token(userId))
    }

    /** Connects the seed user's device to the chat service, as the app does once signed in. */
    fun connect(userId: Int) {
        var connected = false
        SendBird.connect("$userId") { _, _ -> connected = true }
        idleUntil { connected }
    }

    /**
     * Signs a seed user in and connects it to the chat service, where every seed user has the name
     * and avatar their own login gave them.
     */
    fun signInToChat(userId: Int) {
        signIn(userId)
        for (id in 1..8) server.user(id).let { ChatServer.updateUser("$id", it.get("username").asString, server.url().removeSuffix("api") + it.get("avatar").asString) }
        connect(userId)
    }

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until no RxJava request thread is left, so every answer has been handled. */
    fun idleUntilAnswered() {
        idleUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("RxNewThreadScheduler") } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper for [ms], for work that has no sign of its end. */
    fun idleFor(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
