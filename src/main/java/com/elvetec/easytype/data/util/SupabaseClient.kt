/*
 * Wraps Supabase's auth endpoints and its PostgREST table API over a shared OkHttp client, running
 * each call on the IO dispatcher. Sign-in and refresh store the returned access token in
 * accessToken, which every table call reads when building its Authorization header; setting a
 * non-null token also lifts any block set by blockAuthFor. While blocked, table calls skip the
 * network and return an empty array or false, except that empty batches still return true. Table
 * calls go through executeWithAuthRetry, which on a 401 asks onUnauthorized to refresh, then
 * rebuilds and resends the request once.
 */
package com.elvetec.easytype.data.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Supabase REST API 封装
 * 使用 PostgREST API 进行 CRUD 操作
 */
class SupabaseClient(private val supabaseUrl: String, private val supabaseKey: String, private val logger: Logger) {
    private val client: OkHttpClient = SharedHttpClient.getInstance()
    private val jsonType = "application/json".toMediaType()

    /**
     * Bearer token for table and logout requests; sign-in and refresh overwrite it and signOut
     * clears it. Any non-null assignment resets authBlockedUntil to 0, so a fresh token ends a
     * block at once.
     */
    var accessToken: String? = null
        set(value) {
            field = value
            if (value != null) authBlockedUntil = 0L
        }

    /**
     * Volatile so a block written on one thread is seen by calls running on IO threads. The value
     * 0 means not blocked, since the current time is always past it.
     */
    @Volatile
    private var authBlockedUntil: Long = 0L

    private fun authBlocked(): Boolean = System.currentTimeMillis() < authBlockedUntil

    /**
     * Example: called with 60000 at time T, table calls return early until T+60000 unless a
     * non-null token is set first. A zero or negative duration leaves the block already expired.
     */
    fun blockAuthFor(durationMs: Long) {
        authBlockedUntil = System.currentTimeMillis() + durationMs
    }

    /**
     * 遇到 401 时回调触发刷新 token。返回 true 表示已刷新,
     * 调用方应重新构造请求并重试一次。
     */
    var onUnauthorized: (suspend () -> Boolean)? = null

    /**
     * 执行请求并在 401 时自动触发一次 token 刷新 + 重试。
     */
    private suspend fun executeWithAuthRetry(build: () -> okhttp3.Request): okhttp3.Response {
        // build is a lambda rather than a Request so the retry can rebuild it and pick up the
        // accessToken the refresh handler has just stored.
        val response = client.newCall(build()).execute()
        if (response.code != 401) return response
        // With no handler installed, or when the handler reports no refresh, the 401 response
        // itself is returned and the caller sees a failure.
        val handler = onUnauthorized ?: return response
        val refreshed = handler()
        if (!refreshed) return response
        // The first response is closed only when it is replaced. There is at most one retry, and a
        // second 401 is returned as is.
        response.close()
        return client.newCall(build()).execute()
    }

    /**
     * 使用 ID Token 登录 Supabase
     * @param provider 登录方式
     * @param idToken 第三方登录返回的 ID Token
     * @return 登录结果 (包含 access_token, refresh_token 和用户信息)
     */
    suspend fun signInWithIdToken(provider: String, idToken: String): AuthResult = withContext(Dispatchers.IO) {
        // Auth calls send only the apikey header, not the stored token, and do not go through the
        // 401 retry path.
        val url = "$supabaseUrl/auth/v1/token?grant_type=id_token"

        val body = JSONObject().apply {
            put("provider", provider)
            put("id_token", idToken)
        }

        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonType))
            .addHeader("apikey", supabaseKey)
            .addHeader("Content-Type", "application/json")
            .build()

        try {
            val response = client.newCall(request).execute()
            // An absent body becomes an empty string, which makes JSONObject throw on the success
            // path and lands in the catch.
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val json = JSONObject(responseBody)
                val accessToken = json.getString("access_token")
                val refreshToken = json.getString("refresh_token")
                val user = json.getJSONObject("user")
                val userId = user.getString("id")
                // optString with a null fallback yields null when the user has no email, so the
                // result's email may be null.
                val email = user.optString("email", null)

                // Storing the token here also clears any auth block through the accessToken
                // setter.
                this@SupabaseClient.accessToken = accessToken
                logger.info("SupabaseAuth", "登录成功: $email (userId=$userId)")

                AuthResult(
                    success = true,
                    userId = userId,
                    email = email,
                    accessToken = accessToken,
                    refreshToken = refreshToken
                )
            } else {
                logger.error("SupabaseAuth", "登录失败: ${response.code} $responseBody")
                AuthResult(
                    success = false,
                    errorMessage = "HTTP ${response.code}: $responseBody"
                )
            }
        } catch (e: Exception) {
            // Network errors and missing JSON keys both end here, with no status code in the
            // result.
            logger.error("SupabaseAuth", "登录异常: ${e.message}")
            AuthResult(
                success = false,
                errorMessage = e.message
            )
        }
    }

    /**
     * 使用 refresh_token 刷新 access_token
     * @param refreshToken 登录时或上次刷新返回的 refresh_token
     * @return 刷新结果(成功时带新的 access_token + refresh_token)
     */
    suspend fun refreshSession(refreshToken: String): AuthResult = withContext(Dispatchers.IO) {
        val url = "$supabaseUrl/auth/v1/token?grant_type=refresh_token"

        val body = JSONObject().apply {
            put("refresh_token", refreshToken)
        }

        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonType))
            .addHeader("apikey", supabaseKey)
            .addHeader("Content-Type", "application/json")
            .build()

        try {
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val json = JSONObject(responseBody)
                val newAccess = json.getString("access_token")
                val newRefresh = json.getString("refresh_token")
                // Only the access token is kept on this client; the new refresh token is returned
                // for the caller to keep.
                this@SupabaseClient.accessToken = newAccess
                logger.info("SupabaseAuth", "token 刷新成功")
                AuthResult(
                    success = true,
                    accessToken = newAccess,
                    refreshToken = newRefresh
                )
            } else {
                logger.warn("SupabaseAuth", "token 刷新失败: ${response.code} $responseBody")
                // Unlike sign-in, HTTP failures here carry statusCode, while exceptions in the
                // catch below return without one.
                AuthResult(
                    success = false,
                    errorMessage = "HTTP ${response.code}: $responseBody",
                    statusCode = response.code
                )
            }
        } catch (e: Exception) {
            AuthResult(success = false, errorMessage = e.message)
        }
    }

    /**
     * 登出
     */
    suspend fun signOut(): Boolean = withContext(Dispatchers.IO) {
        // With no token there is nothing to revoke, so it reports success without a request.
        if (accessToken == null) return@withContext true

        val url = "$supabaseUrl/auth/v1/logout"
        val request = Request.Builder()
            .url(url)
            .post("".toRequestBody(jsonType))
            .addHeader("apikey", supabaseKey)
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        try {
            // The response status is not checked and the token is cleared on every path, so
            // signOut always returns true.
            client.newCall(request).execute().close()
            accessToken = null
            true
        } catch (e: Exception) {
            logger.warn("SupabaseAuth", "登出异常: ${e.message}")
            accessToken = null
            true // 即使请求失败, 也清除本地 token
        }
    }

    /**
     * 查询数据 (GET) - 自动分页，支持超过 1000 条的大表
     */
    suspend fun select(table: String, query: String = ""): JSONArray = withContext(Dispatchers.IO) {
        // While blocked this returns an empty array, the same result as an empty table.
        if (authBlocked()) return@withContext JSONArray()
        val allResults = JSONArray()
        var offset = 0
        val pageSize = 1000

        while (true) {
            // query is appended raw after the question mark; with the default empty query the URL
            // ends in a bare question mark.
            val baseUrl = "$supabaseUrl/rest/v1/$table?$query"
            // Copied into a val so the request lambda, which may run twice on a 401 retry, sends
            // the same range.
            val currentOffset = offset

            // Range is inclusive: offset 0 asks for 0-999, the next page for 1000-1999.
            val response = executeWithAuthRetry {
                okhttp3.Request.Builder()
                    .url(baseUrl)
                    .get()
                    .addHeader("apikey", supabaseKey)
                    .addHeader("Range", "$currentOffset-${currentOffset + pageSize - 1}")
                    .apply { accessToken?.let { addHeader("Authorization", "Bearer $it") } }
                    .build()
            }

            val responseBody = response.body?.string() ?: "[]"

            if (response.isSuccessful) {
                val pageArray = JSONArray(responseBody)
                for (i in 0 until pageArray.length()) {
                    allResults.put(pageArray.get(i))
                }
                logger.debug("SupabaseClient", "select $table page offset=$offset rows=${pageArray.length()} total=${allResults.length()}")

                // A short page means the end: with 2437 rows, pages of 1000, 1000 and 437 are
                // fetched and the loop stops after the third. If the total is an exact multiple of
                // 1000, one more request returns an empty page or a 416.
                if (pageArray.length() < pageSize) {
                    break
                }
                offset += pageSize
            } else if (response.code == 416) {
                // Range not satisfiable - 没有更多数据
                break
            } else {
                // Rows gathered from earlier pages are still returned after an error, so a failure
                // partway through yields a partial array.
                logger.error("SupabaseClient", "select $table 失败 (offset=$offset): ${response.code} $responseBody")
                break
            }
        }

        allResults
    }

    /**
     * 插入或更新 (UPSERT)
     */
    suspend fun upsert(table: String, data: JSONObject): Boolean = withContext(Dispatchers.IO) {
        if (authBlocked()) return@withContext false
        // on_conflict=id with merge-duplicates makes the server update the row whose id matches
        // and insert otherwise.
        val url = "$supabaseUrl/rest/v1/$table?on_conflict=id"

        val response = executeWithAuthRetry {
            okhttp3.Request.Builder()
                .url(url)
                .post(data.toString().toRequestBody(jsonType))
                .addHeader("apikey", supabaseKey)
                .addHeader("Prefer", "resolution=merge-duplicates")
                .apply {
                    accessToken?.let { addHeader("Authorization", "Bearer $it") }
                }
                .build()
        }

        if (!response.isSuccessful) {
            val responseBody = response.body?.string() ?: ""
            logger.warn("SupabaseClient", "upsert $table 失败: ${response.code} $responseBody")
        }
        // The result is the status of the final response, after any 401 retry.
        response.use { it.isSuccessful }
    }

    /**
     * 批量插入或更新 (UPSERT)
     */
    suspend fun upsertBatch(table: String, rows: JSONArray): Boolean = withContext(Dispatchers.IO) {
        // The empty check comes before the block check, so an empty batch returns true without a
        // request even while blocked.
        if (rows.length() == 0) return@withContext true
        if (authBlocked()) return@withContext false
        val url = "$supabaseUrl/rest/v1/$table?on_conflict=id"

        val response = executeWithAuthRetry {
            okhttp3.Request.Builder()
                .url(url)
                .post(rows.toString().toRequestBody(jsonType))
                .addHeader("apikey", supabaseKey)
                .addHeader("Prefer", "resolution=merge-duplicates")
                .apply {
                    accessToken?.let { addHeader("Authorization", "Bearer $it") }
                }
                .build()
        }

        response.use { resp ->
            if (!resp.isSuccessful) {
                val responseBody = resp.body?.string() ?: ""
                // Only the first 300 characters of the error body are logged.
                logger.warn("SupabaseClient", "upsertBatch $table(${rows.length()}) 失败: ${resp.code} ${responseBody.take(300)}")
            }
            resp.isSuccessful
        }
    }

    /**
     * 硬删除用户在该表的全部行（按 user_id 匹配）。
     */
    suspend fun hardDeleteByUser(table: String, userId: String): Boolean = withContext(Dispatchers.IO) {
        if (authBlocked()) return@withContext false
        // userId goes into the URL as is, matching every row whose user_id equals it.
        val url = "$supabaseUrl/rest/v1/$table?user_id=eq.${userId}"

        // return=minimal asks the server for no response body; success is judged by status alone.
        val response = executeWithAuthRetry {
            okhttp3.Request.Builder()
                .url(url)
                .delete()
                .addHeader("apikey", supabaseKey)
                .addHeader("Prefer", "return=minimal")
                .apply { accessToken?.let { addHeader("Authorization", "Bearer $it") } }
                .build()
        }

        response.use { resp ->
            if (!resp.isSuccessful) {
                logger.warn("SupabaseClient", "hardDeleteByUser $table 失败: ${resp.code}")
            }
            resp.isSuccessful
        }
    }

    /**
     * 软删除
     */
    suspend fun softDelete(table: String, id: String): Boolean = withContext(Dispatchers.IO) {
        if (authBlocked()) return@withContext false
        val url = "$supabaseUrl/rest/v1/$table?id=eq.$id"

        // Only deleted_at is changed and the row stays in the table; its value is the client's
        // clock in epoch milliseconds.
        val data = JSONObject().apply {
            put("deleted_at", System.currentTimeMillis())
        }

        val response = executeWithAuthRetry {
            okhttp3.Request.Builder()
                .url(url)
                .patch(data.toString().toRequestBody(jsonType))
                .addHeader("apikey", supabaseKey)
                .apply {
                    accessToken?.let { addHeader("Authorization", "Bearer $it") }
                }
                .build()
        }

        // Failures are not logged here; the caller gets false.
        response.use { it.isSuccessful }
    }

    /**
     * 硬删除指定 ID 列表
     */
    suspend fun hardDeleteIn(table: String, ids: List<String>): Boolean = withContext(Dispatchers.IO) {
        // An empty list returns true without a request, even while auth is blocked.
        if (ids.isEmpty()) return@withContext true
        if (authBlocked()) return@withContext false
        // Example: ids a, b and c give id=in.(a,b,c); the ids are neither quoted nor encoded here.
        val idList = ids.joinToString(",")
        val url = "$supabaseUrl/rest/v1/$table?id=in.($idList)"

        val response = executeWithAuthRetry {
            okhttp3.Request.Builder()
                .url(url)
                .delete()
                .addHeader("apikey", supabaseKey)
                .apply {
                    accessToken?.let { addHeader("Authorization", "Bearer $it") }
                }
                .build()
        }

        if (!response.isSuccessful) {
            val responseBody = response.body?.string() ?: ""
            logger.warn("SupabaseClient", "hardDelete $table 失败: ${response.code} $responseBody")
        }
        response.use { it.isSuccessful }
    }
}
