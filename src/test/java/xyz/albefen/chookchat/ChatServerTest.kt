/*
 * Tests a chat server end to end by running its main in a daemon thread, then talking to it over
 * HTTP, a WebSocket and a piped console. The Server object is set up the first time a test touches
 * it: it empties the two data files, redirects standard input and output, and launches main.
 * Client joins incoming text frames into whole messages on a queue, which tests read through next.
 * Before each test the root page is polled until the server answers. After each test every client
 * is closed and the test waits for the server's session count to reach zero. The server and its
 * files persist across tests, so each test uses its own usernames.
 */
package xyz.albefen.chookchat

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

// Starts the server once per test run, as the program does, with the console wired to the test.
object Server {
    /**
     * Bytes written here become the server's standard input, so a test can type console commands.
     */
    val console = PipedOutputStream()
    /**
     * Collects everything the server prints; autoflush lets polling toString see printed lines
     * promptly.
     */
    val output = ByteArrayOutputStream()
    val http: HttpClient = HttpClient.newHttpClient()

    init {
        // Truncating both files before main runs means each run starts with no accounts and no
        // history.
        File("userDatabase").writeText("")
        File("chatHistory").writeText("")
        // Both streams are replaced before main is launched, so the server uses the pipes from the
        // start.
        System.setIn(PipedInputStream(console))
        System.setOut(PrintStream(output, true))
        // A daemon thread lets the JVM exit when the tests finish, even though main keeps running.
        Thread { main(arrayOf()) }.apply { isDaemon = true }.start()
    }

    fun get(path: String): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI("http://localhost:7070$path")).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * Credentials travel URL-encoded in the path, e.g. alice and secret become
     * username:{alice}token:{secret}; the reply's content field, such as success, is returned.
     */
    fun createAccount(username: String, token: String): String =
        JSONObject(get("/api/createaccount/" + URLEncoder.encode("username:{$username}token:{$token}", "UTF-8")).body())
            .getString("content")
}

class Client : WebSocket.Listener {
    val received = LinkedBlockingQueue<String>()
    private val text = StringBuilder()
    /**
     * join blocks until the handshake completes, so a constructed Client is already connected.
     */
    private val socket: WebSocket = Server.http.newWebSocketBuilder()
        .buildAsync(URI("ws://localhost:7070/api/websocket"), this).join()

    /**
     * A message may arrive in several frames; text accumulates them until last is true, then
     * queues the whole message and clears. request(1) asks for the next frame, without which no
     * more messages would arrive.
     */
    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) {
            received.add(text.toString())
            text.setLength(0)
        }
        webSocket.request(1)
        return null
    }

    fun send(message: String) {
        socket.sendText(message, true).join()
    }

    fun send(type: String, username: String, token: String, content: String) =
        send(JSONObject(mapOf("type" to type, "username" to username, "token" to token, "content" to content)).toString())

    // The next message that is not a ping, or null when none comes within 3 s.
    fun next(): String? {
        while (true) {
            val message = received.poll(3, TimeUnit.SECONDS) ?: return null
            if (message != "ping") return message
        }
    }

    fun close() {
        // The check keeps a client closed inside a test, like gus, from being closed a second
        // time.
        if (!socket.isOutputClosed) socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }
}

class ChatServerTest {
    private val clients = mutableListOf<Client>()

    /**
     * Registering each client lets closeClients shut them all after the test.
     */
    private fun client() = Client().also { clients.add(it) }

    /**
     * Replies are compared as whole strings, so the key order type, content, username must match.
     */
    private fun users(content: String) = """{"type":"users","content":"$content","username":"system"}"""

    private fun joined(username: String) = """{"type":"connect","content":"$username just joined the room!","username":"system"}"""

    @BeforeTest
    fun awaitServer() {
        // Up to 100 tries 100 ms apart, about 10 s; runCatching swallows the connection errors
        // thrown while the server is starting.
        for (attempt in 1..100) {
            if (runCatching { Server.get("/") }.isSuccess) break
            Thread.sleep(100)
        }
    }

    @AfterTest
    fun closeClients() {
        clients.forEach { it.close() }
        // Waits at most about 5 s for the server to drop the closed sessions.
        for (attempt in 1..50) {
            if (WsSessionManager.getSessionCount() == 0) break
            Thread.sleep(100)
        }
    }

    @Test
    fun `the web client is served at the root`() {
        val root = Server.get("/")
        assertEquals(302, root.statusCode())
        assertEquals("/index.html", root.headers().firstValue("Location").get())
        val page = Server.get("/index.html")
        assertEquals(200, page.statusCode())
        assertTrue(page.body().contains("/api/websocket"))
    }

    @Test
    fun `an account is created and stored`() {
        assertEquals("success", Server.createAccount("alice", "secret"))
        // Each record is username:hash:salt, and the newest account is on the last line.
        val (username, hash, salt) = File("userDatabase").readLines().last().split(":")
        assertEquals("alice", username)
        assertEquals(md5("secret$salt"), hash)
        // The newline is removed from the name, so first\nlast is stored as firstlast.
        assertEquals("success", Server.createAccount("first\nlast", "secret"))
        assertTrue(File("userDatabase").readLines().last().startsWith("firstlast:"))
    }

    @Test
    fun `account creation refuses taken names and empty fields`() {
        Server.createAccount("taken", "secret")
        assertEquals("username-taken", Server.createAccount("taken", "other"))
        assertEquals("no-token", Server.createAccount("notoken", ""))
        assertEquals("no-username", Server.createAccount("", "secret"))
    }

    @Test
    fun `joining lists who is online`() {
        Server.createAccount("ann", "a")
        Server.createAccount("ben", "b")
        val ann = client()
        val ben = client()
        ann.send("connect", "ann", "a", "hi")
        // Ben gets the list and join notice even before connecting, so both go to every open
        // session.
        for (session in listOf(ann, ben)) {
            assertEquals(users("ann"), session.next())
            assertEquals(joined("ann"), session.next())
        }
        ben.send("connect", "ben", "b", "hi")
        // Online names are joined with a comma and space, in the order they connected.
        assertEquals(users("ann, ben"), ann.next())
        assertEquals(joined("ben"), ann.next())
    }

    @Test
    fun `a message reaches every session and is stored`() {
        Server.createAccount("cat", "c")
        val cat = client()
        val other = client()
        cat.send("message", "cat", "c", "first")
        val expected = """{"type":"message","content":"first","username":"cat"}"""
        assertEquals(expected, cat.next())
        assertEquals(expected, other.next())
        // History lines take the form name, colon, content, a space, then the line separator.
        assertTrue(File("chatHistory").readText().contains("cat: first " + System.lineSeparator()))
    }

    @Test
    fun `refused messages are answered to the sender alone`() {
        Server.createAccount("dan", "d")
        // The leading separator keeps this hand-written record on its own line; the server answers
        // it with banned.
        File("userDatabase").appendText(System.lineSeparator() + "eve:e:salt:1")
        val history = File("chatHistory").readText()
        val sender = client()
        val other = client()
        sender.send("message", "nobody", "x", "hello")
        assertEquals("unknown-account", JSONObject(sender.next()).getString("content"))
        sender.send("message", "dan", "wrong", "hello")
        assertEquals("invalid-token", JSONObject(sender.next()).getString("content"))
        sender.send("message", "eve", "e", "hello")
        assertEquals("banned", JSONObject(sender.next()).getString("content"))
        sender.send("message", "dan", "d", "")
        // Empty content is answered with plain text, not JSON.
        assertEquals("No data provided", sender.next())
        sender.send("not json")
        assertTrue(sender.next()!!.startsWith("org.json.JSONException"))
        // Other receiving nothing within 3 s shows that no refusal was broadcast.
        assertNull(other.next())
        assertEquals(history, File("chatHistory").readText())
    }

    @Test
    fun `leaving updates the online list`() {
        Server.createAccount("fay", "f")
        Server.createAccount("gus", "g")
        val fay = client()
        val gus = client()
        fay.send("connect", "fay", "f", "hi")
        gus.send("connect", "gus", "g", "hi")
        // Skips four messages: the list and join notice for fay, then for gus.
        repeat(4) { fay.next() }
        gus.close()
        assertEquals(users("fay"), fay.next())
    }

    @Test
    fun `sessions are pinged and a pong is ignored`() {
        val history = File("chatHistory").readText()
        val session = client()
        session.send("pong")
        // received is polled directly because next skips pings; 6 s allows for the ping interval.
        assertEquals("ping", session.received.poll(6, TimeUnit.SECONDS))
        assertEquals(history, File("chatHistory").readText())
    }

    @Test
    fun `a console command is answered on the console`() {
        // The newline ends the command line and flush pushes it through the pipe.
        Server.console.write("ban alice\n".toByteArray())
        Server.console.flush()
        for (attempt in 1..50) {
            // The reply echoes the command's words as a list.
            if (Server.output.toString().contains("I'm not sure how to [ban, alice]")) break
            Thread.sleep(100)
        }
        assertTrue(Server.output.toString().contains("I'm not sure how to [ban, alice]"))
    }
}
