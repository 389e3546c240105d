/*
 * Stand-in for the eGuide backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's requests from the JSON files of a data folder (stubs/data), read afresh for
 * each request. Lists come paginated, eGuides that need login are guarded by the
 * "Authorization: ApiKey user:token" header, and bodies are gzipped when the request accepts gzip.
 */
package com.zalvalor.eguide.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPOutputStream

class Backend(var dataDir: File, port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = GsonBuilder().serializeNulls().create()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** While set, each answer waits for it to open, as on a slow network. */
    @Volatile var gate: CountDownLatch? = null

    init {
        server.createContext("/") { exchange ->
            try {
                gate?.await()
                answer(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): Backend = apply { server.start() }

    fun stop() = server.stop(0)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = parseForm(exchange.requestURI.rawQuery)
        val reply = when {
            path == "/api-v2/institution-group/" -> json(paginated(read("institution-groups.json").asJsonArray))
            path == "/api-v2/eguide/" -> json(paginated(filterEGuides(query)))
            path.startsWith("/api-v2/eguide/") -> eGuideById(path.removePrefix("/api-v2/eguide/").trim('/'))
            path == "/api-v2/login/" && exchange.requestMethod == "POST" ->
                login(parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            path.startsWith("/get_eguide_current_version_json/") ->
                meta(path.removePrefix("/get_eguide_current_version_json/").trim('/'), exchange)
            path.startsWith("/eguide/content/") -> content(path.removePrefix("/eguide/content/").trim('/'), exchange, false)
            path.startsWith("/eguide/draft/") -> content(path.removePrefix("/eguide/draft/").trim('/'), exchange, true)
            path == "/api-v2/push-message/" -> json(paginated(filter(read("push-messages.json").asJsonArray, "eguide_slug", query["eguide__slug"])))
            path.startsWith("/media/") -> media(path)
            else -> Reply(404, "{\"error\": \"not found\"}".toByteArray())
        }

        var body = reply.body
        if (exchange.requestHeaders["Accept-Encoding"].orEmpty().any { "gzip" in it }) {
            body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(reply.body) } }.toByteArray()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun read(name: String): JsonElement = File(dataDir, name).reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }

    private fun json(element: JsonElement, status: Int = 200) = Reply(status, gson.toJson(element).toByteArray(Charsets.UTF_8))

    private fun error(status: Int, message: String) = json(JsonObject().apply { addProperty("error", message) }, status)

    private fun paginated(objects: JsonArray) = JsonObject().apply {
        addProperty("limit", 1000)
        addProperty("offset", 0)
        add("next", null)
        add("previous", null)
        addProperty("total_count", objects.size())
        add("objects", objects)
    }

    private fun filter(array: JsonArray, field: String, value: String?) =
            if (value == null) array else JsonArray().apply { array.filter { it.asJsonObject[field]?.asString == value }.forEach(::add) }

    private fun eGuides() = read("eguides.json").asJsonArray

    private fun findEGuide(slug: String) = eGuides().map { it.asJsonObject }.firstOrNull { it["slug"].asString == slug }

    private fun filterEGuides(query: Map<String, String>): JsonArray {
        var result = filter(eGuides(), "slug", query["slug"])
        query["institution__groups__slug"]?.let { group ->
            result = JsonArray().apply {
                result.filter { eGuide ->
                    eGuide.asJsonObject["institution"].asJsonObject["groups"].asJsonArray.any { it.asJsonObject["slug"].asString == group }
                }.forEach(::add)
            }
        }
        return result
    }

    private fun eGuideById(id: String) =
            eGuides().firstOrNull { it.asJsonObject["id"].asString == id }?.let { json(it) } ?: error(404, "No eGuide $id")

    private fun users() = read("users.json").asJsonArray.map { it.asJsonObject }

    private fun login(form: Map<String, String>): Reply {
        val user = users().firstOrNull { it["username"].asString == form["username"] && it["password"].asString == form["password"] }
                ?: return error(401, "Invalid username or password")
        return json(JsonObject().apply {
            addProperty("username", user["username"].asString)
            addProperty("api_key", user["api_key"].asString)
            add("eguide_slugs", JsonArray().apply { user["eguides"].asJsonObject.keySet().forEach(::add) })
        })
    }

    /** The level of the user named in the Authorization header for this eGuide, or null without access. */
    private fun userLevel(exchange: HttpExchange, slug: String): Int? {
        val auth = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("ApiKey ") ?: return null
        val (username, token) = auth.split(":", limit = 2).takeIf { it.size == 2 } ?: return null
        val user = users().firstOrNull { it["username"].asString == username && it["api_key"].asString == token } ?: return null
        return user["eguides"].asJsonObject[slug]?.asInt
    }

    /** Checks access to an eGuide: the reply to send instead of its data, or null when access is given. */
    private fun guard(slug: String, exchange: HttpExchange): Reply? {
        val eGuide = findEGuide(slug) ?: return error(404, "No eGuide $slug")
        if (eGuide["login_required"].asBoolean && userLevel(exchange, slug) == null) {
            return error(401, "Login required")
        }
        return null
    }

    private fun meta(slug: String, exchange: HttpExchange): Reply {
        guard(slug, exchange)?.let { return it }
        val version = read("versions.json").asJsonObject[slug].asJsonObject
        return json(JsonObject().apply {
            addProperty("url", "$baseUrl/eguide/content/$slug/")
            addProperty("version_number", version["version_number"].asInt)
            addProperty("user_level", userLevel(exchange, slug) ?: 1)
            addProperty("changelog", version["changelog"].asString)
        })
    }

    private fun content(slug: String, exchange: HttpExchange, draft: Boolean): Reply {
        guard(slug, exchange)?.let { return it }
        if (draft && userLevel(exchange, slug) != 9) {
            return error(401, "Drafts are for editors only")
        }
        val file = File(dataDir, "content/$slug${if (draft) "-draft" else ""}.json")
        return if (file.exists()) Reply(200, file.readBytes()) else error(404, "No content for $slug")
    }

    private fun media(path: String): Reply {
        val file = File(dataDir, path.removePrefix("/"))
        if (!file.canonicalPath.startsWith(File(dataDir, "media").canonicalPath) || !file.isFile) {
            return error(404, "No file $path")
        }
        return Reply(200, file.readBytes(), if (file.extension == "png") "image/png" else "application/octet-stream")
    }

    private fun parseForm(form: String?): Map<String, String> = form.orEmpty().split("&").filter { "=" in it }.associate {
        val (key, value) = it.split("=", limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

}
