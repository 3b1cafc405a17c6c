/*
 * Keeps track of open WebSocket connections in one process-wide object. Each connection gets a
 * random UUID, stored both ways (context to id, id to context) and in a list. Usernames map to
 * session ids, so a closing connection can also drop its user. A timer pings every connection
 * every 5 seconds. Removing a session clears every map and rebroadcasts the online-user list.
 * addSession must run before associateUserWithSession, because association looks up the id by
 * context.
 */
package xyz.albefen.chookchat

import io.javalin.websocket.WsContext
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object WsSessionManager {
    // Changed from the ping timer and from several handler threads at once
    val peopleOnline = CopyOnWriteArrayList(listOf(""))
    val sessionsList = CopyOnWriteArrayList(listOf(""))
    val sessions = ConcurrentHashMap<WsContext, String>()
    val sessionIds = ConcurrentHashMap<String, WsContext>()
    // Username to session id mapping
    val userSessions = ConcurrentHashMap<String, String>()

    init {
        // The timer is non-daemon, starts with no delay and repeats every 5000 ms; it begins when
        // the object is first accessed.
        Timer("websocket-ping", false).scheduleAtFixedRate(object:TimerTask() {
            override fun run() {
                sendPing()
            }
        }, 0, 5000)
    }

    private fun sendPing() {
        // Removal waits until after the loop, so removeSession, which itself broadcasts, runs only
        // once every session has been tried.
        val deadSessions = mutableListOf<WsContext>()

        sessions.keys.forEach { session ->
            try {
                if (session.session.isOpen) {
                    session.send("ping")
                } else {
                    deadSessions.add(session)
                }
            } catch (e: Exception) {
                println("Error sending ping: ${e.message}")
                deadSessions.add(session)
            }
        }

        // Clean up dead sessions
        deadSessions.forEach { removeSession(it) }
    }

    fun broadcastOnlineUsers() {
        val usersMessage = JSONObject().apply {
            put("type", "users")
            put("username", "system")
            // Content is the names joined with a comma and space, e.g. "alice, bob".
            put("content", peopleOnline.joinToString(", "))
        }.toString()

        broadcast(usersMessage)
    }

    fun handleUserLogin(username: String) {
        // A repeat login by an already-listed name changes nothing and sends no broadcast.
        if (!peopleOnline.contains(username)) {
            peopleOnline.add(username)
            broadcastOnlineUsers()
        }
    }

    fun addSession(ctx: WsContext) {
        try {
            val sessionId = UUID.randomUUID().toString()
            sessionsList.add(sessionId)
            sessions[ctx] = sessionId
            sessionIds[sessionId] = ctx
        } catch (e: Exception) {
            println("Error adding session: ${e.message}")
        }
    }

    fun removeSession(ctx: WsContext) {
        try {
            // An unregistered context falls through with no cleanup and no broadcast.
            sessions[ctx]?.let { sessionId ->
                // Find and remove username associated with this session
                userSessions.entries.find { it.value == sessionId }?.let { entry ->
                    peopleOnline.remove(entry.key)
                    userSessions.remove(entry.key)
                }

                sessionsList.remove(sessionId)
                sessions.remove(ctx)
                sessionIds.remove(sessionId)

                // Broadcast updated user list after removing session
                broadcastOnlineUsers()
            }
        } catch (e: Exception) {
            println("Error removing session: ${e.message}")
        }
    }

    fun associateUserWithSession(username: String, ctx: WsContext) {
        // An unregistered context is silently skipped; reusing a username overwrites its earlier
        // session id.
        sessions[ctx]?.let { sessionId ->
            userSessions[username] = sessionId
        }
    }

    fun getSessionCount(): Int = sessions.size

    fun broadcast(message: String) {
        val deadSessions = mutableListOf<WsContext>()

        // Closed or failing sessions are handled the same way as in sendPing.
        sessions.keys.forEach { session ->
            try {
                if (session.session.isOpen) {
                    session.send(message)
                } else {
                    deadSessions.add(session)
                }
            } catch (e: Exception) {
                println("Error broadcasting to session: ${e.message}")
                deadSessions.add(session)
            }
        }

        // Clean up dead sessions
        deadSessions.forEach { removeSession(it) }
    }
}
