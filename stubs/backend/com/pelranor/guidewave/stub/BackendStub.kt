// Stand-in for the GuideWave backend REST API (the real server is not part of this project),
// written from the calls in data/api/GuideWaveApi.kt and the DTOs next to it. It does the work in
// memory (accounts, bearer tokens, tours, speakers, company guides, plans, checkout, reports) and
// listens on loopback only. Listeners, raised hands and tourist locations come from listener apps
// that aren't here, so tests and runs add them with calls on this class. Run it with
// BackendStubMain.kt; tests use BackendStub.shared().
package com.pelranor.guidewave.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.management.Attribute
import javax.management.AttributeList
import javax.management.DynamicMBean
import javax.management.MBeanInfo
import javax.management.ObjectName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private typealias Rec = MutableMap<String, Any?>

/**
 * All data lives in [db], a tree of plain JDK maps and lists, so that instances made by different
 * class loaders (Robolectric sandboxes) can share one running server through [shared].
 */
class BackendStub private constructor(private val db: Rec, private val basePath: String) {
    var port: Int = 0
        private set
    private var server: HttpServer? = null
    val baseUrl: String get() = "http://127.0.0.1:$port$basePath"
    private val origin get() = "http://127.0.0.1:$port"

    companion object {
        private val NAME = ObjectName("com.pelranor.guidewave.stub:type=BackendStub")
        private var local: BackendStub? = null

        /** A new stand-in with empty data listening on 127.0.0.1:[port] (0 = any free port). */
        fun start(port: Int = 0): BackendStub = BackendStub(LinkedHashMap(), "/api/v1/").also { it.listen(port) }

        /** Starts one shared instance (once per JVM) on the loopback port of BuildConfig.API_BASE_URL; returns it. */
        @Synchronized
        fun shared(): BackendStub {
            local?.let { return it }
            val url = com.pelranor.guidewave.BuildConfig.API_BASE_URL
            val uri = URI(url)
            check(uri.host == "127.0.0.1" || uri.host == "localhost") {
                "BuildConfig.API_BASE_URL is $url, not the stand-in on this machine: build with " +
                    "-Dapi.base.url=http://127.0.0.1:8790/api/v1/"
            }
            val port = if (uri.port > 0) uri.port else 80
            val mbs = ManagementFactory.getPlatformMBeanServer()
            // The MBean server is JVM-wide, so every class loader finds the one running instance's data.
            val stub = synchronized(mbs) {
                @Suppress("UNCHECKED_CAST")
                if (mbs.isRegistered(NAME)) BackendStub(mbs.getAttribute(NAME, "db") as Rec, uri.path).also { it.port = port }
                else BackendStub(LinkedHashMap(), uri.path).also { it.listen(port); mbs.registerMBean(holder(it.db), NAME) }
            }
            local = stub
            return stub
        }

        private fun holder(db: Rec) = object : DynamicMBean {
            override fun getAttribute(attribute: String?): Any = db
            override fun setAttribute(attribute: Attribute?) = Unit
            override fun getAttributes(attributes: Array<out String>?) = AttributeList()
            override fun setAttributes(attributes: AttributeList?) = AttributeList()
            override fun invoke(actionName: String?, params: Array<out Any>?, signature: Array<out String>?): Any? = null
            override fun getMBeanInfo() = MBeanInfo(BackendStub::class.java.name, "GuideWave backend stand-in data", null, null, null, null)
        }

        private val PLANS: List<Map<String, Any?>> = listOf(
            plan(1, "Free", 0.0, 60, null, 15, 1),
            plan(2, "Guide Pro", 299.0, 600, 1.5, 50, 1),
            plan(3, "Company Basic", 999.0, 3000, 1.0, 100, 3),
            plan(4, "Company Plus", 2499.0, 10000, 0.8, 200, 10),
        )

        private fun plan(id: Long, name: String, price: Double, minutes: Int, extra: Double?, listeners: Int, guides: Int) =
            mapOf(
                "id" to id, "name" to name, "price_monthly" to price, "currency" to "EGP",
                "monthly_tour_minutes" to minutes, "extra_minute_price" to extra,
                "max_listeners_per_tour" to listeners, "max_guides" to guides,
            )

        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val PAGE_SIZE = 15
    }

    private class Fail(val code: Int, msg: String, val errors: Map<String, List<String>>? = null) : Exception(msg)
    private class Out(val code: Int, val body: Any? = null, val html: String? = null)
    private class Req(val form: Map<String, String?>, val files: Map<String, Int>) {
        fun f(k: String) = form[k]
        fun has(k: String) = form.containsKey(k)
    }

    private val random = SecureRandom()

    // --- data access ---
    @Suppress("UNCHECKED_CAST")
    private fun table(k: String) = db.getOrPut(k) { ArrayList<Rec>() } as MutableList<Rec>
    private val users get() = table("users")
    private val companies get() = table("companies")
    private val tours get() = table("tours")
    private val payments get() = table("payments")
    @Suppress("UNCHECKED_CAST")
    private val tokens get() = db.getOrPut("tokens") { LinkedHashMap<String, Long>() } as MutableMap<String, Long>

    private fun next(k: String): Long {
        @Suppress("UNCHECKED_CAST")
        val seq = db.getOrPut("seq") { LinkedHashMap<String, Long>() } as MutableMap<String, Long>
        return ((seq[k] ?: 0L) + 1).also { seq[k] = it }
    }

    private fun Rec.s(k: String) = this[k] as String?
    private fun Rec.n(k: String) = (this[k] as Number?)?.toLong()
    private fun Rec.i(k: String) = (this[k] as Number?)?.toInt() ?: 0
    @Suppress("UNCHECKED_CAST")
    private fun Rec.m(k: String) = this[k] as Rec
    @Suppress("UNCHECKED_CAST")
    private fun Rec.speakers() = this["speakers"] as MutableList<String>
    private fun isCompany(holder: Rec) = companies.any { it === holder }

    private fun now() = System.currentTimeMillis()
    private fun iso(ms: Long?) = ms?.let { Instant.ofEpochMilli(it).truncatedTo(ChronoUnit.SECONDS).toString() }
    private fun userBy(email: String) = users.find { it.s("email").equals(email, ignoreCase = true) }
        ?: error("no user $email")
    private fun tourBy(id: String) = tours.find { it["id"] == id } ?: error("no tour $id")
    private fun companyOf(u: Rec) = u.n("company_id")?.let { id -> companies.find { it.n("id") == id } }
    private fun <T> locked(block: () -> T): T = synchronized(db, block)

    // --- calls for tests and runs ---
    /** Wipes all data (call in @Before). */
    fun reset() = locked { db.clear() }

    /** accountType "individual" | "company_owner" | "company_guide"; status "approved" | "pending" | null. */
    fun addUser(
        email: String, password: String, name: String = "Guide", accountType: String = "individual",
        status: String? = "approved", companyId: Long? = null, isActive: Boolean = true,
    ): Long = locked {
        val id = next("user")
        users += linkedMapOf(
            "id" to id, "name" to name, "email" to email, "password" to password, "phone" to null,
            "account_type" to accountType, "status" to status, "company_id" to companyId,
            "is_active" to isActive, "created_at" to now(), "plan_id" to 2L, "extra_minutes" to 0,
            "documents" to ArrayList<String>(),
        )
        id
    }

    /** Creates a company (plan by guide limit) and its owner user; returns the company id. */
    fun addCompany(name: String, ownerEmail: String, ownerPassword: String, status: String = "approved", guideLimit: Int = 3): Long =
        locked {
            val id = next("company")
            companies += linkedMapOf(
                "id" to id, "name" to name, "status" to status, "plan_id" to (if (guideLimit == 10) 4L else 3L),
                "guide_limit" to guideLimit, "extra_minutes" to 0, "documents" to ArrayList<String>(),
            )
            addUser(ownerEmail, ownerPassword, "$name Owner", "company_owner", status, id)
            id
        }

    /** Issues a bearer token for that user, as login would. */
    fun tokenFor(email: String): String = locked { issue(userBy(email)) }

    /** A tour of that user's; "ended" ones get ended_at = started_at + duration. Returns the tour id. */
    fun addPastTour(
        email: String, title: String, status: String = "ended", durationMinutes: Int = 30,
        peak: Int = 5, startedAt: String? = null,
    ): String = locked {
        val ended = status == "ended"
        val start = startedAt?.let { java.time.OffsetDateTime.parse(it).toInstant().toEpochMilli() }
            ?: (now() - (durationMinutes + if (ended) 60 else 0) * 60_000L)
        newTour(userBy(email), title, start).also { t ->
            t["status"] = status
            t["peak"] = peak
            if (status == "paused") t["paused_at"] = now()
            if (ended) { t["ended_at"] = start + durationMinutes * 60_000L; t["duration_minutes"] = durationMinutes }
        }.s("id")!!
    }

    fun addListener(tourId: String, identity: String, name: String) = locked {
        val t = tourBy(tourId)
        t.m("listeners")[identity] = name
        t["peak"] = maxOf(t.i("peak"), t.m("listeners").size)
    }

    fun raiseHand(tourId: String, identity: String) = locked {
        val t = tourBy(tourId)
        t.m("raised_hands")[identity] = t.m("listeners")[identity] ?: identity
    }

    fun lowerHand(tourId: String, identity: String) = locked { tourBy(tourId).m("raised_hands").remove(identity); Unit }

    fun addTouristLocation(tourId: String, identity: String, name: String, lat: Double, lng: Double) = locked {
        tourBy(tourId).m("tourist_locations")[identity] = linkedMapOf(
            "identity" to identity, "name" to name, "lat" to lat, "lng" to lng, "updated_at" to iso(now()),
        )
    }

    /** Ends the tour as if from another device; later calls on it answer 410 with a message. */
    fun endTourElsewhere(tourId: String) = locked { finish(tourBy(tourId)); Unit }

    /**
     * A copy of the stored tour: "status", "title", "join_code", "peak", "duration_minutes",
     * "guide_location" (lat/lng/accuracy_m/local_mode_active), "speakers" (identities),
     * "listeners"/"raised_hands" (identity → name), "tourist_locations"; times in epoch ms.
     */
    fun tour(tourId: String): Map<String, Any?> = locked { LinkedHashMap(tourBy(tourId)) }

    /** A copy of the stored user ("password", "status", "is_active", "plan_id", "extra_minutes", "documents"...). */
    fun user(email: String): Map<String, Any?> = locked { LinkedHashMap(userBy(email)) }

    /** A copy of the stored company ("status", "plan_id", "guide_limit", "extra_minutes", "documents"...). */
    fun company(id: Long): Map<String, Any?> = locked { LinkedHashMap(companies.first { it.n("id") == id }) }

    /** Marks that checkout paid: the plan change or the minutes apply now. */
    fun payCheckout(checkoutUrl: String) = locked {
        val p = payments.find { it.n("id") == checkoutUrl.trimEnd('/').substringAfterLast('/').toLongOrNull() }
            ?: error("no checkout $checkoutUrl")
        if (p["paid"] == true) return@locked
        p["paid"] = true
        val holder = (if (p["holder"] == "company") companies else users).first { it.n("id") == p.n("holder_id") }
        if (p["kind"] == "plan") {
            holder["plan_id"] = p.n("plan_id")
            if (p["holder"] == "company") holder["guide_limit"] = PLANS.first { it["id"] == p.n("plan_id") }["max_guides"]
        } else holder["extra_minutes"] = holder.i("extra_minutes") + p.i("minutes")
    }

    fun stop() { server?.stop(0); server = null }

    // --- HTTP ---
    private fun listen(port: Int) {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        this.port = s.address.port
    }

    private fun handle(ex: HttpExchange) {
        val out = try {
            val path = ex.requestURI.rawPath
            val body = ex.requestBody.readBytes()
            locked {
                when {
                    path.startsWith(basePath) -> route(ex, path.removePrefix(basePath).trim('/'), body)
                    path.startsWith("/checkout/") -> checkoutPage(path.substringAfterLast('/'))
                    path.startsWith("/join/") -> Out(200, html = page("Join tour ${path.substringAfterLast('/')}", "Open the GuideWave listener app and enter this code."))
                    else -> throw Fail(404, "Not found.")
                }
            }
        } catch (f: Fail) {
            Out(f.code, mapOf("message" to f.message) + (f.errors?.let { mapOf("errors" to it) } ?: emptyMap()))
        } catch (e: Exception) {
            Out(500, mapOf("message" to "Server error: $e"))
        }
        val text = out.html ?: out.body?.let { js(it).toString() }
        ex.responseHeaders.add("Content-Type", if (out.html != null) "text/html; charset=utf-8" else "application/json")
        if (text == null) ex.sendResponseHeaders(out.code, -1)
        else text.toByteArray().let { ex.sendResponseHeaders(out.code, it.size.toLong()); ex.responseBody.write(it) }
        ex.close()
    }

    private fun js(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
        is Iterable<*> -> JsonArray(v.map { js(it) })
        else -> JsonPrimitive(v.toString())
    }

    private fun parse(ex: HttpExchange, body: ByteArray): Req {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val form = LinkedHashMap<String, String?>()
        val files = LinkedHashMap<String, Int>()
        if (type.startsWith("multipart/", true)) {
            val boundary = type.substringAfter("boundary=", "").substringBefore(';').trim('"')
            for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
                val head = part.substringBefore("\r\n\r\n", "")
                val disp = head.lines().firstOrNull { it.startsWith("content-disposition", true) } ?: continue
                val name = Regex(";\\s*name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: continue
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                if ("filename=" in disp) files[name] = content.length
                else form[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            }
        } else if (body.isNotEmpty()) {
            val obj = runCatching { Json.parseToJsonElement(String(body)) as JsonObject }.getOrNull()
                ?: throw Fail(400, "The request body is not a JSON object.")
            obj.forEach { (k, v) -> form[k] = (v as? JsonPrimitive)?.contentOrNull }
        }
        return Req(form, files)
    }

    private fun route(ex: HttpExchange, path: String, body: ByteArray): Out {
        val method = ex.requestMethod
        val parts = path.split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        fun at(m: String, pattern: String): List<String>? {
            val p = pattern.split('/')
            if (m != method || p.size != parts.size) return null
            if (p.indices.any { p[it] != "*" && p[it] != parts[it] }) return null
            return p.indices.filter { p[it] == "*" }.map { parts[it] }
        }
        val rq = parse(ex, body)
        at("POST", "auth/login")?.let { return login(rq) }
        at("POST", "auth/register/individual")?.let { return register(rq, company = false) }
        at("POST", "auth/register/company")?.let { return register(rq, company = true) }
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val u = auth?.let { tokens[it] }?.let { id -> users.find { it.n("id") == id } }
            ?: throw Fail(401, "Unauthenticated.")
        at("GET", "auth/me")?.let { return Out(200, userJson(u)) }
        at("PATCH", "auth/me")?.let { return updateProfile(u, rq) }
        at("POST", "auth/logout")?.let { tokens.remove(auth); return Out(204) }

        at("GET", "tours")?.let { return tourList(u, ex.requestURI.query) }
        at("POST", "tours")?.let { return createTour(u, rq) }
        at("GET", "tours/*")?.let { (id) -> return Out(200, tourJson(openTour(u, id))) }
        at("POST", "tours/*/pause")?.let { (id) -> return pause(openTour(u, id), true) }
        at("POST", "tours/*/resume")?.let { (id) -> return pause(openTour(u, id), false) }
        at("POST", "tours/*/end")?.let { (id) ->
            val t = finish(openTour(u, id))
            return Out(200, mapOf("duration_minutes" to t.i("duration_minutes"), "peak_participants" to t.i("peak")))
        }
        at("POST", "tours/*/rejoin")?.let { (id) -> return Out(200, created(u, openTour(u, id))) }
        at("POST", "tours/*/location")?.let { (id) -> return postLocation(openTour(u, id), rq) }
        at("POST", "tours/*/speakers")?.let { (id) ->
            val t = openTour(u, id)
            val identity = rq.f("identity")?.takeIf { it.isNotBlank() }
                ?: throw invalid("identity", "The identity field is required.")
            if (t.m("raised_hands").remove(identity) == null) throw Fail(409, "This listener's hand is no longer raised.")
            t.speakers().apply { remove(identity); add(identity) }
            return Out(204)
        }
        at("DELETE", "tours/*/speakers/*")?.let { (id, identity) ->
            if (!openTour(u, id).speakers().remove(identity)) throw Fail(404, "This listener is not a speaker.")
            return Out(204)
        }

        at("GET", "company/plans")?.let { return Out(200, mapOf("data" to plansFor(u))) }
        at("GET", "company/subscription")?.let {
            return Out(200, subscription(u, companyOf(u) ?: throw Fail(403, "You are not part of a company.")))
        }
        at("GET", "company/summary")?.let { return companySummary(ownCompany(u)) }
        at("GET", "company/guides")?.let { return Out(200, mapOf("data" to guidesOf(ownCompany(u)).map { userJson(it) })) }
        at("POST", "company/guides")?.let { return createGuide(ownCompany(u), rq) }
        at("PATCH", "company/guides/*")?.let { (id) -> return updateGuide(ownCompany(u), id, rq) }
        at("DELETE", "company/guides/*")?.let { (id) ->
            val g = guideOf(ownCompany(u), id)
            users.remove(g)
            tokens.values.removeAll { it == g.n("id") }
            return Out(204)
        }
        at("POST", "company/plan")?.let { return changePlan(u, ownCompany(u), rq) }
        at("POST", "company/minutes")?.let { return buyMinutes(u, ownCompany(u), rq) }

        at("GET", "me/subscription")?.let { return Out(200, subscription(u, companyOf(u))) }
        at("POST", "me/plan")?.let { return changePlan(u, individual(u), rq) }
        at("POST", "me/minutes")?.let { return buyMinutes(u, individual(u), rq) }
        at("GET", "me/reports")?.let { return reports(u) }
        throw Fail(404, "Not found.")
    }

    // --- auth ---
    private fun issue(u: Rec): String {
        val token = "${u.n("id")}|" + ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = u.n("id")!!
        return token
    }

    private fun invalid(field: String, message: String) = Fail(422, message, mapOf(field to listOf(message)))

    /** Laravel-style validation: collects field errors, then fails with 422 if any. */
    private inner class Checks(val rq: Req) {
        val errors = LinkedHashMap<String, List<String>>()
        fun add(field: String, message: String) { if (field !in errors) errors[field] = listOf(message) }
        fun required(field: String): String? = rq.f(field)?.trim()?.takeIf { it.isNotEmpty() }
            .also { if (it == null) add(field, "The ${field.replace('_', ' ')} field is required.") }
        fun email(self: Rec?) {
            val e = required("email") ?: return
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(e)) add("email", "The email field must be a valid email address.")
            else if (users.any { it !== self && it.s("email").equals(e, true) }) add("email", "The email has already been taken.")
        }
        fun password(field: String = "password") {
            val pw = rq.f(field)
            if (pw.isNullOrEmpty()) add(field, "The password field is required.")
            else if (pw.length < 8) add(field, "The password field must be at least 8 characters.")
        }
        fun done() {
            if (errors.isEmpty()) return
            val more = errors.size - 1
            throw Fail(422, errors.values.first().first() + if (more > 0) " (and $more more error${if (more > 1) "s" else ""})" else "", errors)
        }
    }

    private fun login(rq: Req): Out {
        Checks(rq).apply { required("email"); required("password"); done() }
        val u = users.find { it.s("email").equals(rq.f("email")!!.trim(), true) }
        if (u == null || u["password"] != rq.f("password")) throw Fail(401, "These credentials do not match our records.")
        return Out(200, mapOf("token" to issue(u), "user" to userJson(u)))
    }

    private fun register(rq: Req, company: Boolean): Out {
        val docs = if (company) listOf("commercial_register", "tax_card") else listOf("national_id_front", "national_id_back", "tourism_license")
        Checks(rq).apply {
            if (company) { required("company_name"); required("owner_name") } else required("name")
            email(null)
            val phone = required("phone")
            if (phone != null && !Regex("^\\+?[0-9 ()-]{7,20}$").matches(phone)) add("phone", "The phone field format is invalid.")
            password()
            docs.forEach { if ((rq.files[it] ?: 0) == 0) add(it, "The ${it.replace('_', ' ')} document is required.") }
            done()
        }
        val companyId = if (company) next("company").also { id ->
            companies += linkedMapOf(
                "id" to id, "name" to rq.f("company_name")!!.trim(), "status" to "pending", "phone" to rq.f("phone"),
                "plan_id" to 3L, "guide_limit" to 3, "extra_minutes" to 0, "documents" to ArrayList(docs),
            )
        } else null
        val id = addUser(
            rq.f("email")!!.trim(), rq.f("password")!!, rq.f(if (company) "owner_name" else "name")!!.trim(),
            if (company) "company_owner" else "individual", "pending", companyId,
        )
        val u = users.first { it.n("id") == id }
        u["phone"] = rq.f("phone")
        u["documents"] = ArrayList(if (company) emptyList() else docs)
        if (!company) u["plan_id"] = 1L
        return Out(201, mapOf("token" to issue(u), "user" to userJson(u)))
    }

    private fun updateProfile(u: Rec, rq: Req): Out {
        val pw = rq.f("password")
        Checks(rq).apply {
            if (rq.has("name")) required("name")
            if (rq.has("email")) email(u)
            if (pw != null) {
                val current = rq.f("current_password")
                if (current.isNullOrEmpty()) add("current_password", "The current password field is required.")
                else if (current != u["password"]) add("current_password", "The current password is incorrect.")
                password()
            }
            done()
        }
        rq.f("name")?.let { u["name"] = it.trim() }
        rq.f("email")?.let { u["email"] = it.trim() }
        pw?.let { u["password"] = it }
        return Out(200, userJson(u))
    }

    private fun userJson(u: Rec): Map<String, Any?> = mapOf(
        "id" to u.n("id"), "name" to u.s("name"), "email" to u.s("email"), "account_type" to u.s("account_type"),
        "company_id" to u.n("company_id"), "is_active" to u["is_active"], "status" to u.s("status"),
        "created_at" to iso(u.n("created_at")),
        "company" to companyOf(u)?.let { mapOf("id" to it.n("id"), "name" to it.s("name"), "status" to it.s("status")) },
    )

    // --- tours ---
    private fun newTour(u: Rec, title: String?, start: Long): Rec {
        val open = tours.filter { it["status"] != "ended" }.mapNotNull { it.s("join_code") }.toSet()
        var code: String
        do {
            code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        } while (code in open)
        return linkedMapOf<String, Any?>(
            "id" to UUID.randomUUID().toString(), "user_id" to u.n("id"), "title" to title, "status" to "live",
            "join_code" to code, "started_at" to start, "ended_at" to null, "paused_at" to null, "paused_ms" to 0L,
            "peak" to 0, "duration_minutes" to null, "listeners" to LinkedHashMap<String, String>(),
            "raised_hands" to LinkedHashMap<String, String>(), "speakers" to ArrayList<String>(),
            "tourist_locations" to LinkedHashMap<String, Any?>(), "guide_location" to null,
        ).also { tours += it }
    }

    /** The user's own tour that hasn't ended: 404 if not theirs, 410 once ended. */
    private fun openTour(u: Rec, id: String): Rec {
        val t = tours.find { it["id"] == id && it.n("user_id") == u.n("id") } ?: throw Fail(404, "Tour not found.")
        if (t["status"] == "ended") throw Fail(410, "This tour has already ended.")
        return t
    }

    /** Minutes on air: elapsed time without pauses (still counting for a running tour). */
    private fun minutesOf(t: Rec): Int = t.n("duration_minutes")?.toInt()
        ?: ((now() - t.n("started_at")!! - t.n("paused_ms")!! - (t.n("paused_at")?.let { now() - it } ?: 0)) / 60_000).toInt().coerceAtLeast(0)

    private fun finish(t: Rec): Rec {
        if (t["status"] == "ended") return t
        t["duration_minutes"] = minutesOf(t)
        t["status"] = "ended"
        t["ended_at"] = now()
        t["paused_at"] = null
        t.m("raised_hands").clear()
        return t
    }

    private fun pause(t: Rec, pause: Boolean): Out {
        if (pause == (t["status"] == "paused")) throw Fail(409, if (pause) "The tour is already paused." else "The tour is not paused.")
        if (pause) t["paused_at"] = now()
        else t["paused_ms"] = t.n("paused_ms")!! + (now() - t.n("paused_at")!!).also { t["paused_at"] = null }
        t["status"] = if (pause) "paused" else "live"
        return Out(204)
    }

    private fun tourJson(t: Rec): Map<String, Any?> = mapOf(
        "id" to t.s("id"), "title" to t.s("title"), "status" to t.s("status"), "join_code" to t.s("join_code"),
        "started_at" to iso(t.n("started_at")), "ended_at" to iso(t.n("ended_at")),
        "participants_count" to t.m("listeners").size,
        "raised_hands" to t.m("raised_hands").map { (k, v) -> mapOf("identity" to k, "name" to v) },
        "listeners" to t.m("listeners").map { (k, v) -> mapOf("identity" to k, "name" to v) },
        "tourist_locations" to t.m("tourist_locations").values.toList(),
        "is_paused" to (t["status"] == "paused"),
    )

    private fun tourList(u: Rec, query: String?): Out {
        val page = query?.split('&')?.find { it.startsWith("page=") }?.substringAfter('=')?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val mine = tours.filter { it.n("user_id") == u.n("id") }.sortedByDescending { it.n("started_at") }
        return Out(200, mapOf(
            "data" to mine.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { tourJson(it) },
            "meta" to mapOf("current_page" to page, "per_page" to PAGE_SIZE,
                "last_page" to maxOf(1, (mine.size + PAGE_SIZE - 1) / PAGE_SIZE), "total" to mine.size),
        ))
    }

    private fun createTour(u: Rec, rq: Req): Out {
        val title = rq.f("title")?.trim()?.takeIf { it.isNotEmpty() }
        if (title != null && title.length > 120) throw invalid("title", "The title field must not be greater than 120 characters.")
        if (u["is_active"] != true) throw Fail(403, "Your account has been disabled.")
        val status = companyOf(u)?.s("status") ?: u.s("status")
        if (status != null && status != "approved") throw Fail(403, if (status == "pending") "Your account is awaiting approval." else "Your account is $status.")
        val usage = subscription(u, companyOf(u))["usage"] as Map<*, *>
        if ((usage["tour_minutes_remaining"] as Int) <= 0) throw Fail(403, "You have no tour minutes left this month.")
        return Out(201, created(u, newTour(u, title, now())))
    }

    private fun created(u: Rec, t: Rec) = mapOf(
        "tour" to tourJson(t), "join_url" to "$origin/join/${t.s("join_code")}", "livekit_url" to "ws://127.0.0.1:7880",
        "guide_token" to liveKitToken(u, "tour-${t.s("id")}"), "room" to "tour-${t.s("id")}",
    )

    /** A LiveKit-shaped access token (HS256 JWT) for the guide to publish in the tour's room. */
    private fun liveKitToken(u: Rec, room: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        // Unlike tokens from LiveKit's server SDKs, which use the project's API key as issuer and
        // sign with its API secret, this token has a fixed issuer and a key set in code, so a
        // LiveKit server accepts it only if it is set up with that same pair.
        val claims = js(mapOf(
            "iss" to "guidewave-stub", "sub" to "guide-${u.n("id")}", "name" to u.s("name"),
            "exp" to now() / 1000 + 6 * 3600, "video" to mapOf("room" to room, "roomJoin" to true, "canPublish" to true),
        )).toString()
        val unsigned = head + "." + b64.encodeToString(claims.toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("guidewave-stub-secret".toByteArray(), "HmacSHA256")) }
        return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.toByteArray()))
    }

    private fun postLocation(t: Rec, rq: Req): Out {
        val lat = rq.f("lat")?.toDoubleOrNull()
        val lng = rq.f("lng")?.toDoubleOrNull()
        Checks(rq).apply {
            if (lat == null || lat !in -90.0..90.0) add("lat", "The lat field must be between -90 and 90.")
            if (lng == null || lng !in -180.0..180.0) add("lng", "The lng field must be between -180 and 180.")
            done()
        }
        t["guide_location"] = linkedMapOf(
            "lat" to lat, "lng" to lng, "accuracy_m" to rq.f("accuracy_m")?.toDoubleOrNull(),
            "local_mode_active" to (rq.f("local_mode_active") == "true"), "updated_at" to iso(now()),
        )
        return Out(204)
    }

    // --- company ---
    private fun ownCompany(u: Rec): Rec =
        companyOf(u)?.takeIf { u["account_type"] == "company_owner" } ?: throw Fail(403, "Only a company owner can do this.")

    private fun guidesOf(c: Rec) = users.filter { it.n("company_id") == c.n("id") && it["account_type"] == "company_guide" }
        .sortedByDescending { it.n("id") }

    private fun guideOf(c: Rec, id: String) = guidesOf(c).find { it.n("id") == id.toLongOrNull() } ?: throw Fail(404, "Guide not found.")

    private fun limitReached(c: Rec): Nothing =
        throw Fail(403, "Your plan allows up to ${c.i("guide_limit")} active guides. Upgrade the plan to add more.")

    private fun createGuide(c: Rec, rq: Req): Out {
        Checks(rq).apply { required("name"); email(null); password(); done() }
        if (guidesOf(c).count { it["is_active"] == true } >= c.i("guide_limit")) limitReached(c)
        val id = addUser(rq.f("email")!!.trim(), rq.f("password")!!, rq.f("name")!!.trim(), "company_guide", "approved", c.n("id"))
        return Out(201, userJson(users.first { it.n("id") == id }))
    }

    private fun updateGuide(c: Rec, id: String, rq: Req): Out {
        val g = guideOf(c, id)
        Checks(rq).apply { if (rq.has("name")) required("name"); done() }
        val active = rq.f("is_active")?.toBooleanStrictOrNull()
        if (active == true && g["is_active"] != true && guidesOf(c).count { it["is_active"] == true } >= c.i("guide_limit")) limitReached(c)
        active?.let { g["is_active"] = it }
        rq.f("name")?.let { g["name"] = it.trim() }
        return Out(200, userJson(g))
    }

    private fun companySummary(c: Rec): Out {
        val ids = users.filter { it.n("company_id") == c.n("id") }.map { it.n("id") }
        val held = tours.filter { it.n("user_id") in ids }
        return Out(200, mapOf(
            "total_tours" to held.size, "active_tours" to held.count { it["status"] != "ended" },
            "guides" to guidesOf(c).map { g ->
                val own = held.filter { it.n("user_id") == g.n("id") }
                mapOf("guide_id" to g.n("id"), "name" to g.s("name"), "tours_count" to own.size,
                    "last_tour_at" to iso(own.maxOfOrNull { it.n("started_at")!! }))
            },
        ))
    }

    // --- plans, subscription, checkout ---
    private fun plansFor(u: Rec) = PLANS.filter { (it["max_guides"] as Int > 1) == (u.n("company_id") != null) }

    private fun individual(u: Rec): Rec =
        u.takeIf { it.n("company_id") == null } ?: throw Fail(403, "Your plan is managed by your company.")

    /** Usage of this month: the company's (all its members' tours) or the individual guide's own. */
    private fun subscription(u: Rec, company: Rec?): Map<String, Any?> {
        val holder = company ?: u
        val plan = PLANS.first { it["id"] == holder.n("plan_id") }
        val members = if (company != null) users.filter { it.n("company_id") == company.n("id") }.map { it.n("id") } else listOf(u.n("id"))
        val month = YearMonth.now(ZoneOffset.UTC)
        val used = tours.filter {
            it.n("user_id") in members && YearMonth.from(Instant.ofEpochMilli(it.n("started_at")!!).atOffset(ZoneOffset.UTC)) == month
        }.sumOf { minutesOf(it) }
        val allowance = plan["monthly_tour_minutes"] as Int + holder.i("extra_minutes")
        val usage = linkedMapOf<String, Any?>(
            "tour_minutes_used" to used, "extra_minutes_purchased" to holder.i("extra_minutes"),
            "total_minutes_allowance" to allowance, "tour_minutes_remaining" to maxOf(0, allowance - used),
        )
        if (company != null) {
            val active = guidesOf(company).count { it["is_active"] == true }
            usage["guides_used"] = active
            usage["guides_remaining"] = maxOf(0, company.i("guide_limit") - active)
        }
        val status = company?.s("status") ?: u.s("status")
        return mapOf(
            "period" to month.toString(), "plan" to plan, "usage" to usage,
            "can_start_tour" to (allowance > used && u["is_active"] == true && (status == null || status == "approved")),
            "can_buy_extra_minutes" to (plan["extra_minute_price"] != null),
        )
    }

    private fun checkout(holder: Rec, kind: String, value: Any): Out {
        val id = next("payment")
        payments += linkedMapOf(
            "id" to id, "kind" to kind, "holder" to (if (isCompany(holder)) "company" else "user"),
            "holder_id" to holder.n("id"), (if (kind == "plan") "plan_id" else "minutes") to value, "paid" to false,
        )
        return Out(201, mapOf("payment_id" to id, "checkout_url" to "$origin/checkout/$id"))
    }

    private fun changePlan(u: Rec, holder: Rec, rq: Req): Out {
        val id = rq.f("plan_id")?.toLongOrNull()
        if (plansFor(u).none { it["id"] == id }) throw invalid("plan_id", "The selected plan id is invalid.")
        if (holder.n("plan_id") == id) throw invalid("plan_id", "You are already on this plan.")
        return checkout(holder, "plan", id!!)
    }

    private fun buyMinutes(u: Rec, holder: Rec, rq: Req): Out {
        val minutes = rq.f("minutes")?.toIntOrNull()
        if (minutes == null || minutes !in 1..10_000) throw invalid("minutes", "The minutes field must be between 1 and 10000.")
        if (subscription(u, holder.takeIf { isCompany(it) })["can_buy_extra_minutes"] != true)
            throw Fail(403, "Your plan does not include extra minutes.")
        return checkout(holder, "minutes", minutes)
    }

    private fun checkoutPage(id: String): Out {
        val p = payments.find { it.n("id") == id.toLongOrNull() } ?: throw Fail(404, "Checkout not found.")
        val what = if (p["kind"] == "plan") "Plan change to ${PLANS.first { it["id"] == p.n("plan_id") }["name"]}" else "${p.i("minutes")} extra minutes"
        return Out(200, html = page("GuideWave checkout #$id", "$what — ${if (p["paid"] == true) "paid" else "unpaid"}"))
    }

    private fun page(title: String, text: String) =
        "<!doctype html><html><head><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>"

    // --- reports ---
    private fun reports(u: Rec): Out {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val from = today.minusDays(6)
        fun day(t: Rec) = Instant.ofEpochMilli(t.n("started_at")!!).atZone(zone).toLocalDate()
        val mine = tours.filter { it.n("user_id") == u.n("id") }.sortedByDescending { it.n("started_at") }
        val period = mine.filter { day(it) in from..today }
        val endedInPeriod = period.filter { it["status"] == "ended" }
        return Out(200, mapOf(
            "period" to "$from – $today",
            "totals" to mapOf(
                "tours_total" to mine.size, "tours_this_period" to period.size,
                "active_tours" to mine.count { it["status"] != "ended" },
                "minutes_this_period" to period.sumOf { minutesOf(it) },
                "avg_tour_minutes" to if (endedInPeriod.isEmpty()) 0 else endedInPeriod.sumOf { minutesOf(it) } / endedInPeriod.size,
                "peak_participants" to (period.maxOfOrNull { it.i("peak") } ?: 0),
            ),
            "daily" to (0L..6L).map { from.plusDays(it) }.map { d ->
                val held = period.filter { day(it) == d }
                mapOf("date" to d.toString(), "minutes" to held.sumOf { minutesOf(it) }, "tours" to held.size)
            },
            "recent_tours" to mine.take(5).map {
                mapOf("id" to it.s("id"), "title" to it.s("title"), "status" to it.s("status"),
                    "duration_minutes" to minutesOf(it), "peak_participants" to it.i("peak"))
            },
        ))
    }
}
