// Stand-in for the Supabase project (BuildConfig.SUPABASE_URL): GoTrue auth (id_token and refresh_token grants,
// logout) and the PostgREST subset SupabaseClient sends to recordings, slices and glossary. Rows are kept per
// signed-in user, scoped by the access token the way row-level security scopes them; unknown tokens get 401.
// Deleting a recording deletes its slices, as the foreign key does.
package standins

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID

class SupabaseStandIn(private val anonKey: String = "YOUR_SUPABASE_ANON_KEY") {
    data class User(val id: String, val email: String?)

    private val tables = setOf("recordings", "slices", "glossary")
    private val users = mutableMapOf<String, User>() // by the id token's subject
    private val accessTokens = mutableMapOf<String, User>()
    private val refreshTokens = mutableMapOf<String, User>()
    private val rows = mutableMapOf<String, MutableMap<String, LinkedHashMap<String, JSONObject>>>() // user -> table -> id

    /** The rows [userId] holds in [table], for checks in tests. */
    @Synchronized
    fun rowsOf(userId: String, table: String): List<JSONObject> = rows[userId]?.get(table)?.values?.toList().orEmpty()

    /** Lets every access token run out, as after an hour; the refresh tokens stay valid. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    fun register(server: StandInServer, host: String = "your-project.supabase.co"): SupabaseStandIn = apply {
        server.route(host) { req -> synchronized(this) { handle(req) } }
    }

    private fun handle(req: RecordedRequest): MockResponse? {
        val url = req.requestUrl ?: return null
        if (req.getHeader("apikey") != anonKey) return error(401, "Invalid API key")
        val path = url.encodedPath
        return when {
            path == "/auth/v1/token" && req.method == "POST" -> token(url.queryParameter("grant_type"), JSONObject(req.body.readUtf8()))
            path == "/auth/v1/logout" && req.method == "POST" -> {
                val user = userOf(req) ?: return error(401, "invalid JWT")
                // Logout voids the user's access tokens at once. Real Supabase access tokens are
                // JWTs that stay usable until they expire; logout revokes only the refresh tokens.
                accessTokens.values.removeAll { it == user }
                refreshTokens.values.removeAll { it == user }
                MockResponse().setResponseCode(204)
            }
            path.startsWith("/rest/v1/") -> {
                val table = path.removePrefix("/rest/v1/")
                if (table !in tables) return error(404, "relation \"public.$table\" does not exist")
                val user = userOf(req) ?: return error(401, "JWT expired")
                val store = rows.getOrPut(user.id) { mutableMapOf() }.getOrPut(table) { LinkedHashMap() }
                when (req.method) {
                    "GET" -> select(store.values, url, req.getHeader("Range"))
                    "POST" -> upsert(store, table, user, req)
                    "DELETE" -> {
                        val gone = store.values.filter { matches(it, url) }.map { it.getString("id") }
                        gone.forEach { store.remove(it) }
                        // A recording's slices go with it (the slices table's foreign key cascades).
                        if (table == "recordings") rows[user.id]?.get("slices")?.values?.removeAll { it.optString("recording_id") in gone }
                        MockResponse().setResponseCode(204)
                    }
                    else -> error(405, "method ${req.method} not allowed")
                }
            }
            else -> null
        }
    }

    private fun token(grant: String?, body: JSONObject): MockResponse {
        val user = when (grant) {
            "id_token" -> {
                // The ID token's payload is read without checking its signature, issuer, audience
                // or expiry, all of which GoTrue verifies before signing in.
                val claims = idTokenClaims(body.optString("id_token"))
                    ?: return json("""{"error":"invalid_request","error_description":"Bad ID token"}""", 400)
                users.getOrPut(claims.getString("sub")) { User(UUID.randomUUID().toString(), claims.optString("email", null)) }
            }
            // A refresh token is used once: it is replaced by the new one.
            "refresh_token" -> refreshTokens.remove(body.optString("refresh_token"))
                ?: return json("""{"error":"invalid_grant","error_description":"Invalid Refresh Token: Refresh Token Not Found"}""", 400)
            else -> return json("""{"error":"unsupported_grant_type"}""", 400)
        }
        // Tokens never lapse with time despite expires_in 3600; only expireAccessTokens ends them.
        // A refresh token cannot be reused at all, whereas GoTrue allows reuse within a short
        // interval.
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user
        refreshTokens[refresh] = user
        return json(
            JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", 3600)
                .put("refresh_token", refresh)
                .put("user", JSONObject().put("id", user.id).put("email", user.email ?: JSONObject.NULL)).toString()
        )
    }

    /** The payload of a JWT with a subject, or null. */
    private fun idTokenClaims(token: String): JSONObject? = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1])))
    }.getOrNull()?.takeIf { it.optString("sub").isNotEmpty() }

    private fun userOf(req: RecordedRequest): User? =
        req.getHeader("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }

    private fun select(all: Collection<JSONObject>, url: okhttp3.HttpUrl, range: String?): MockResponse {
        // The select and offset parameters are ignored, so every column comes back and no rows are
        // skipped, unlike PostgREST.
        var result = all.filter { matches(it, url) }
        url.queryParameter("order")?.let { order ->
            val (col, dir) = order.split(".").let { it[0] to it.getOrElse(1) { "asc" } }
            // Nulls sort first when ascending and last when descending, the reverse of the
            // Postgres defaults.
            result = result.sortedWith { a, b -> compare(a.opt(col), b.opt(col)) }
            if (dir == "desc") result = result.reversed()
        }
        url.queryParameter("limit")?.let { result = result.take(it.toInt()) }
        val total = result.size
        if (range != null) {
            val (from, to) = range.split("-").map { it.trim().toInt() }
            if (from > 0 && from >= total) return error(416, "Requested range not satisfiable").setHeader("Content-Range", "*/$total")
            result = result.drop(from).take(to - from + 1)
        }
        return json(JSONArray(result).toString())
    }

    private fun upsert(store: MutableMap<String, JSONObject>, table: String, user: User, req: RecordedRequest): MockResponse {
        val text = req.body.readUtf8().trim()
        val incoming = if (text.startsWith("[")) JSONArray(text).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        else listOf(JSONObject(text))
        val merge = req.getHeader("Prefer")?.contains("resolution=merge-duplicates") == true &&
            req.requestUrl?.queryParameter("on_conflict") == "id"
        // The whole statement fails as one, as in Postgres.
        for (row in incoming) {
            if (row.optString("id").isEmpty()) return error(400, "null value in column \"id\" violates not-null constraint")
            if (row.optString("user_id") != user.id) return error(403, "new row violates row-level security policy for table \"$table\"")
            if (!merge && store.containsKey(row.getString("id"))) return error(409, "duplicate key value violates unique constraint \"${table}_pkey\"")
        }
        for (row in incoming) {
            val stored = store.getOrPut(row.getString("id")) { JSONObject() }
            row.keys().forEach { stored.put(it, row.get(it)) }
        }
        return MockResponse().setResponseCode(201)
    }

    /** PostgREST filters: column=eq.v, gt.v, lt.v, in.(a,b). */
    private fun matches(row: JSONObject, url: okhttp3.HttpUrl): Boolean =
        url.queryParameterNames.filter { it !in setOf("order", "limit", "offset", "on_conflict", "select") }.all { col ->
            val (op, value) = url.queryParameter(col)!!.split(".", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val v = row.opt(col)
            // Operators other than eq, gt, lt and in, such as neq, gte or is, reject every row
            // instead of filtering as PostgREST does.
            when (op) {
                "eq" -> v != null && v != JSONObject.NULL && v.toString() == value
                "gt" -> v != null && v != JSONObject.NULL && compare(v, value) > 0
                "lt" -> v != null && v != JSONObject.NULL && compare(v, value) < 0
                "in" -> v.toString() in value.removePrefix("(").removeSuffix(")").split(",")
                else -> false
            }
        }

    /** Timestamps compare as instants, numbers as numbers, the rest as text; nulls first. */
    private fun compare(a: Any?, b: Any?): Int {
        if (a == null || a == JSONObject.NULL) return if (b == null || b == JSONObject.NULL) 0 else -1
        if (b == null || b == JSONObject.NULL) return 1
        val ta = runCatching { OffsetDateTime.parse(a.toString()).toInstant() }.getOrNull()
        val tb = runCatching { OffsetDateTime.parse(b.toString()).toInstant() }.getOrNull()
        if (ta != null && tb != null) return ta.compareTo(tb)
        val na = a.toString().toDoubleOrNull()
        val nb = b.toString().toDoubleOrNull()
        if (na != null && nb != null) return na.compareTo(nb)
        return a.toString().compareTo(b.toString())
    }

    private fun error(code: Int, message: String) = json(JSONObject().put("message", message).toString(), code)
}
