/*
 * Runs a chat server with Javalin on port 7070. It serves static pages, offers an HTTP route for
 * creating accounts and a websocket route for chat. Each websocket message first goes through
 * handleSentMessage, which finds the sender's record in the userDatabase file, checks the ban flag
 * and the salted MD5 token, and appends the message to the chatHistory file. Only when that
 * returns "Success" does extractMessageContent build the JSON that is broadcast. Records are lines
 * in the form username:hash:salt, with an optional fourth ban field. After startup, main keeps
 * reading console lines into handleServerCommand.
 */
package xyz.albefen.chookchat

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * BigInteger with signum 1 reads the digest as positive, and toString(16) drops leading zeros, so
 * padStart puts them back; a digest starting with byte 0x0a gives 31 hex chars, padded to "0a…".
 */
fun md5(input: String): String {
    val md = MessageDigest.getInstance("MD5")
    return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
}

/**
 * Runs only after handleSentMessage has accepted the message. It copies just type, username and
 * content, so the token is never part of what gets broadcast.
 */
fun extractMessageContent(inputData: String, ctx: WsContext): String {
    val jsonInputData = JSONObject(inputData)
    // A connect message binds the username to this session and replaces the client's content with
    // a join notice sent from "system".
    if (jsonInputData.getString("type") == "connect") {
        val user = jsonInputData.getString("username")
        WsSessionManager.associateUserWithSession(user, ctx)
        WsSessionManager.handleUserLogin(user)
        val processedData = JSONObject().apply {
            put("type", "connect")
            put("username", "system")
            put("content", jsonInputData.getString("username") + " just joined the room!")
        }
        return processedData.toString()
    } else {
        val processedData = JSONObject().apply {
            put("type", jsonInputData.getString("type"))
            put("username", jsonInputData.getString("username"))
            put("content", jsonInputData.getString("content"))
        }
        return processedData.toString()
    }
}

/**
 * Returns the exact string "Success" on acceptance; main treats any other value as an error text
 * to send back to the sender.
 */
fun handleSentMessage(inputData: String): String {
    println("API request recieved")
    // Checking if the data is valid JSON
    val jsonInputData: JSONObject
    try {
        jsonInputData = JSONObject(inputData)
    } catch (error: JSONException) {
        return error.toString()
    }
    // Parsing data
    val username = jsonInputData.getString("username")
    val token = jsonInputData.getString("token")
    val content = jsonInputData.getString("content")
    val userDatabase = File("userDatabase")
    val userDatabaseParser = userDatabase.bufferedReader()
    var userLine = ""
    // Matches on the text before the first colon; if several lines match, the last one wins.
    userDatabaseParser.forEachLine {
        if (it.substringBefore(':') == username) {
            userLine = it
        }
    }
    userDatabaseParser.close()
    if (userLine == "") {
        val processedData = JSONObject().apply{
            put("type", "error")
            put("username", "system")
            put("content", "unknown-account")
        }
        return processedData.toString()
    }
    // Parsing username, auth token, salt and banned/unbanned into vars
    var usernameInDatabase = ""
    var tokenInDatabase = ""
    var saltInDatabase = ""
    var banStatus = ""
    var currentStage = 0
    // Each colon moves to the next field and is itself appended to that field, so
    // "bob::abc::s1::1" first gives token ":abc", which the replace below turns into "abc".
    // Records written by createAccount have no fourth field, so banStatus stays empty and the
    // account counts as not banned.
    for (character in userLine) {
        if (character == ':') {
            currentStage += 1
        }
        when (currentStage) {
            0 -> usernameInDatabase += character
            1 -> tokenInDatabase += character
            2 -> saltInDatabase += character
            3 -> banStatus += character
        }
    }
    tokenInDatabase = tokenInDatabase.replace(":", "")
    saltInDatabase = saltInDatabase.replace(":", "")
    banStatus = banStatus.replace(":", "")
    if (banStatus == "1") {
        val processedData = JSONObject().apply{
            put("type", "error")
            put("username", "system")
            put("content", "banned")
        }
        return processedData.toString()
    }
    // Authenticating auth token
    val saltedToken = token + saltInDatabase
    val hashedToken = md5(saltedToken)
    if (hashedToken != tokenInDatabase) {
        val processedData = JSONObject().apply{
            put("type", "error")
            put("username", "system")
            put("content", "invalid-token")
        }
        return processedData.toString()
    }
    // Processing message content
    val chatHistory = File("chatHistory")
    var fullMessage = ""
    // Connect messages also pass through here, so they need a non-empty content field and a valid
    // token as well.
    if (content == "") {
        return "No data provided"
    } else {
        fullMessage += chatHistory.readText()
        fullMessage += "$username: $content"
    }
    // Appending the message to the chat history
    chatHistory.appendText("$username: $content" + " " + System.lineSeparator())
    return "Success"
}

/**
 * The path parameter is scanned by hand, not parsed as JSON. Text before a colon builds the key,
 * text after it fills that field until '}'. So "username:{bob}token:{pw}" gives username "bob" and
 * token "pw". A colon inside a value is dropped, so it can't add fields to the stored record.
 */
fun createAccount(inputData: String): String {
    println("Account creation request recieved")
    // Parsing request data
    var username = ""
    var token = ""
    var message = ""
    var dataType = ""
    var isParsingData = 0
    for (character in inputData) {
        if (character == ':') {
            isParsingData = 1
        } else if (isParsingData == 1) {
            if (character == '}') {
                isParsingData = 0
                dataType = ""
            } else if (character == '{') {
                // Opening braces are skipped
            } else {
                when (dataType) {
                    // Line breaks in a username would start another record in userDatabase
                    "username" -> if (character != '\n' && character != '\r') username += character
                    "token" -> token += character
                    "message" -> message += character
                }
            }
        } else {
            dataType += character
        }
    }
    if (username == "") {
        // Return error saying no username is provided
        val processedData = JSONObject().apply{
            put("type", "error")
            put("username", "system")
            put("content", "no-username")
        }
        return processedData.toString()
    }
    val userDatabase = File("userDatabase")
    val userDatabaseParser = userDatabase.bufferedReader()
    var response = ""
    // A username that is already taken is checked against the same before-colon key that
    // handleSentMessage uses for lookup.
    userDatabaseParser.forEachLine {
        if (it.substringBefore(':') == username) {
            val processedData = JSONObject().apply{
                put("type", "error")
                put("username", "system")
                put("content", "username-taken")
            }
            response = processedData.toString()
        }
    }
    if (response != "") {
        return response
    }
    userDatabaseParser.close()
    if (token == "") {
        // Return error saying no token has been provided
        val processedData = JSONObject().apply{
            put("type", "error")
            put("username", "system")
            put("content", "no-token")
        }
        return processedData.toString()
    }
    // Each account gets a fresh random salt. The leading line separator makes the record start on
    // a new line even if the file doesn't end with one.
    val salt = UUID.randomUUID().toString()
    userDatabase.appendText(System.lineSeparator() + username + ":" + md5(token + salt) + ":" + salt)
    // Return success response to the client
    val processedData = JSONObject().apply{
        put("type", "success")
        put("username", "system")
        put("content", "success")
    }
    return processedData.toString()
}

fun handleServerCommand(command: String): String {
    var commandArgs = mutableListOf("")
    commandArgs.drop(1)
    var currentStage = 0
    for (character in command) {
        if (character == ' ') {
            currentStage += 1
            commandArgs.add("")
        } else {
            commandArgs[currentStage] += character
        }
    }
    return "I'm not sure how to $commandArgs"

}

fun main(args: Array<String>) {
    WsSessionManager.peopleOnline.removeAt(0)
    WsSessionManager.sessionsList.removeAt(0)
    val app = Javalin.create { config -> config.staticFiles.add("/public") }
    .get("/") { ctx -> ctx.redirect("/index.html") }
    .get("/api/createaccount/{content}") { ctx -> ctx.result(createAccount(ctx.pathParam("content"))) }
    .ws("/api/websocket") { ws ->
        ws.onConnect { ctx->
            WsSessionManager.addSession(ctx)
        }
        ws.onClose { ctx->
            WsSessionManager.removeSession(ctx)
        }
        // A "pong" message is ignored. Any other message is authenticated first. A failure is sent
        // only to the sender, while a success is broadcast.
        ws.onMessage { ctx ->
            if (ctx.message() != "pong") {
                val successState = handleSentMessage(ctx.message())
                if (successState != "Success") {
                    try {
                        ctx.send(successState)
                    } catch (e: Exception) {
                        println("Error sending error message: " + e.message)
                    }
                } else {
                    val messageContent = extractMessageContent(ctx.message(), ctx)
                    WsSessionManager.broadcast(messageContent)
                }
            }
        }
    }
    .start(7070)
    println("Type a command for the server")
    // This loop keeps the main thread blocked on console input while Javalin serves requests.
    while (true) {
        val response = handleServerCommand(readln())
        println(response)
    }
}
