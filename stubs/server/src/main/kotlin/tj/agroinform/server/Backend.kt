// Replacement for the app's backend (https://consult.example/api/v1/): in-memory data seeded from resources/seed,
// each answer computed from that data and the request, with the JSON keys and error bodies the app parses.
package tj.agroinform.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

class Fail(val http: Int, val body: JsonObject) : Exception()

fun fail(http: Int, status: Int, vararg msg: String): Nothing =
    throw Fail(http, obj("status" to status, "code" to status, "message" to JsonArray().apply { msg.forEach(::add) }))

fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply {
    for ((k, v) in p) when (v) {
        is JsonElement -> if (!v.isJsonNull) add(k, v)
        is Number -> addProperty(k, v)
        is String -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
    }
}

fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
fun JsonObject.dbl(k: String): Double? = str(k)?.replace(',', '.')?.toDoubleOrNull()
fun JsonObject.list(k: String): List<JsonElement> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()

fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).fold("") { str, it -> str + "%02x".format(it) }

private fun round2(d: Double) = round(d * 100) / 100

class Backend {
    class User(val id: Int, var name: String, var email: String, var phone: String?, var pass: String, var balance: Double) {
        val token = UUID.randomUUID().toString()
        val accessToken = UUID.randomUUID().toString()
        var resetCode: Int? = null
    }

    private class Order(val id: Int, val userId: Int, val amount: Double) { var paid = false }

    private fun seed(name: String): JsonElement =
        JsonParser.parseString(javaClass.getResource("/seed/$name")!!.readText())

    private fun seedRows(name: String) = seed("$name.json").asJsonArray.map { it.asJsonObject }

    private val languages = seed("languages.json")
    private val conf = seed("config.json").asJsonObject
    private val users = seedRows("users").map {
        User(it.int("user_id")!!, it.str("name")!!, it.str("email")!!, it.str("phone"), sha256(it.str("password")!!), it.dbl("balance")!!)
    }.toMutableList()
    private val companies = seedRows("companies").toMutableList()
    private val sectorRows = mutableListOf<JsonObject>()
    private val rates = mutableMapOf<Pair<Int, Int>, JsonObject>()
    private val orders = mutableListOf<Order>()
    private val calls = seedRows("calls").toMutableList()
    private val logos = mutableMapOf<String, ByteArray>()
    val defaultLogo = javaClass.getResource("/seed/logos/company-logo.png")!!.readBytes()

    init {
        for (c in companies) {
            for (s in c.remove("sectors").asJsonArray) addSectorRow(c.int("company_id")!!, s.asJsonObject)
            val logo = c.str("logo")!!
            logos[logo] = javaClass.getResource("/seed/logos/$logo")!!.readBytes()
            c.addProperty("rating", 0.0)
        }
        for (r in seedRows("rates")) rate(r.int("company_id")!!, r.int("user_id")!!, r)
    }

    fun userByAccessToken(accessToken: String?): User? = users.find { it.accessToken == accessToken }

    @Synchronized
    fun api(method: String, path: String, body: String, auth: String?): Pair<Int, JsonElement> = try {
        val s = path.split('/')
        val b = if (method == "POST") JsonParser.parseString(body.ifBlank { "{}" }).asJsonObject else JsonObject()
        200 to when ("$method ${s[0]}") {
            "GET languages" -> languages
            "GET countries" -> if (s.size > 1) perLang("countries", s[1].toInt()) else perLang("countries", 1, 2, 3, 4)
            "GET oblasts", "GET sectors", "GET categories", "GET subcategories" -> perLang(s[0], s[1].toInt())
            "GET companies" -> companies(s[1].toInt(), s[2].toInt())
            "GET company-sector" -> companySectors(s[1].toInt(), s[2].toInt())
            else -> when ("$method $path") {
                "POST login" -> login(b)
                "POST register" -> register(b)
                "POST password/confirmation" -> recoveryCode(b)
                "POST password/reset" -> resetPassword(b)
                "GET user" -> details(user(auth))
                "POST user" -> updateProfile(user(auth), b)
                "POST company/store" -> storeCompany(user(auth), b)
                "POST company/update" -> updateCompany(user(auth), b)
                "POST company/rate" -> rateCompany(user(auth), b)
                "POST can-call" -> canCall(user(auth), b)
                "GET balance" -> user(auth).let { obj("status" to 1, "balance" to it.balance) }
                "POST order/register" -> orderRegister(user(auth), b)
                "POST order/status" -> orderStatus(user(auth), b)
                "GET call-history" -> callHistory(user(auth))
                else -> fail(404, 0, "Not found")
            }
        }
    } catch (f: Fail) {
        f.http to f.body
    } catch (e: RuntimeException) {
        400 to obj("status" to 0, "code" to 0, "message" to JsonArray().apply { add(e.toString()) })
    }

    private fun perLang(file: String, vararg langs: Int) = JsonArray().also { out ->
        val rows = seedRows(file)
        for (l in langs) for (r in rows) {
            val names = r.getAsJsonArray("name")
            if (l !in 1..names.size()) continue
            out.add(r.deepCopy().apply { add("name", names[l - 1]); addProperty("language_id", l) })
        }
    }

    private fun companies(country: Int, lang: Int) = JsonArray().also { out ->
        if (lang in 1..4) companies.filter { it.int("country_id") == country }
            .forEach { out.add(it.deepCopy().apply { addProperty("language_id", lang) }) }
    }

    private fun companySectors(country: Int, lang: Int) = JsonArray().also { out ->
        val ids = companies.filter { it.int("country_id") == country }.map { it.int("company_id") }
        if (lang in 1..4) sectorRows.filter { it.int("company_id") in ids }
            .forEach { out.add(it.deepCopy().apply { remove("id"); addProperty("language_Id", lang) }) }
    }

    private fun user(auth: String?) = users.find { auth == "Bearer ${it.token}" } ?: fail(401, 0, "Unauthenticated.")

    private fun companyOf(u: User) = companies.find { it.int("user_id") == u.id }

    private fun company(id: Int?) = companies.find { it.int("company_id") == id }

    private fun sectorsOf(c: JsonObject) = sectorRows.filter { it.int("company_id") == c.int("company_id") }.map { it.int("sector_id") }.toSet()

    private fun login(b: JsonObject): JsonObject {
        val u = users.find { it.email.equals(b.str("email"), true) && it.pass == sha256(b.str("password") ?: "") }
            ?: fail(401, -1, "Incorrect login or password.")
        return obj("token" to u.token, "email" to u.email, "name" to u.name, "phone" to u.phone, "user_id" to u.id,
            "access_token" to u.accessToken)
    }

    private fun required(b: JsonObject, vararg keys: String) =
        keys.filter { b.str(it).isNullOrBlank() }.map { "The $it field is required." }.toMutableList()

    private fun emailTaken(email: String?, self: User?) = users.any { it !== self && it.email.equals(email, true) }

    private fun register(b: JsonObject): JsonObject {
        val errors = required(b, "name", "email", "phone", "password")
        val (name, email, password) = listOf("name", "email", "password").map { b.str(it) ?: "" }
        if (emailTaken(email, null)) errors += "The email has already been taken."
        if (password.isNotEmpty() && password.length < 6) errors += "The password must be at least 6 characters."
        if (b.str("hash") != sha256(name + "_" + email + "." + password + "SIGNUP_SALT_PLACEHOLDER")) errors += "Wrong hash."
        if (errors.isNotEmpty()) fail(422, -1, *errors.toTypedArray())
        val u = User((users.maxOf { it.id }) + 1, name, email, b.str("phone"), sha256(password), 0.0)
        users += u
        return obj("message" to "User registered.", "name" to u.name, "token" to u.token)
    }

    private fun recoveryCode(b: JsonObject): JsonObject {
        val errors = required(b, "email")
        if (errors.isNotEmpty()) fail(422, 1, *errors.toTypedArray())
        val email = b.str("email")!!
        if (b.str("hash") != sha256("$email.HASH_SALT_PLACEHOLDER")) fail(403, 4, "Wrong hash.")
        val u = users.find { it.email.equals(email, true) } ?: fail(404, 2, "Email not found.")
        u.resetCode = (100000..999999).random()
        println("Password recovery code for ${u.email}: ${u.resetCode}")
        return obj("code" to 0, "message" to "Confirmation code sent.") // the code goes by mail (printed above) only
    }

    private fun resetPassword(b: JsonObject): JsonObject {
        val errors = required(b, "email", "password", "confirmation_code")
        val (email, password, code) = listOf("email", "password", "confirmation_code").map { b.str(it) ?: "" }
        if (password.isNotEmpty() && password.length < 6) errors += "The password must be at least 6 characters."
        if (errors.isNotEmpty()) fail(422, 1, *errors.toTypedArray())
        if (b.str("hash") != sha256("$code-$email${password}HASH_SALT_PLACEHOLDER")) fail(403, 4, "Wrong hash.")
        val u = users.find { it.email.equals(email, true) } ?: fail(404, 2, "Email not found.")
        if (u.resetCode == null || u.resetCode.toString() != code) fail(422, 1, "The confirmation code is invalid.")
        u.pass = sha256(password)
        u.resetCode = null
        return obj("code" to 0, "message" to "Password changed.")
    }

    private fun details(u: User) = obj("id" to u.id, "name" to u.name, "email" to u.email, "phonenumber" to u.phone,
        "token" to u.token, "access_token" to u.accessToken,
        "company" to companyOf(u)?.let { c ->
            c.deepCopy().apply {
                add("sector_category", JsonArray().also { a ->
                    sectorRows.filter { it.int("company_id") == c.int("company_id") }
                        .forEach { a.add(it.deepCopy().apply { add("language_id", c["language_id"]) }) }
                })
            }
        },
        "config" to JsonArray().also { a -> conf.getAsJsonObject("config").entrySet().forEach { (k, v) -> a.add(obj("param" to k, "value" to v)) } })

    private fun updateProfile(u: User, b: JsonObject): JsonObject {
        val errors = required(b, "name", "email", "phone")
        val password = b.str("password") ?: ""
        if (emailTaken(b.str("email"), u)) errors += "The email has already been taken."
        if (password.isNotEmpty() && password.length < 6) errors += "The password must be at least 6 characters."
        if (errors.isNotEmpty()) fail(422, -1, *errors.toTypedArray())
        u.name = b.str("name")!!
        u.email = b.str("email")!!
        u.phone = b.str("phone")
        if (password.isNotEmpty()) u.pass = sha256(password)
        return details(u)
    }

    private fun storeCompany(u: User, b: JsonObject): JsonObject {
        if (companyOf(u) != null) fail(422, -1, "The user already has a company.")
        val c = obj("company_id" to (companies.maxOfOrNull { it.int("company_id")!! } ?: 0) + 1, "user_id" to u.id,
            "rating" to 0.0, "status" to 0, "created_at" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        saveCompany(c, b)
        companies += c
        return obj("status" to 1, "message" to "Company added.")
    }

    private fun updateCompany(u: User, b: JsonObject): JsonObject {
        val c = company(b.int("company_id"))?.takeIf { it.int("user_id") == u.id } ?: fail(403, -1, "Company not found.")
        saveCompany(c, b)
        return obj("status" to 1, "message" to "Company updated.")
    }

    private fun saveCompany(c: JsonObject, b: JsonObject) {
        val errors = required(b, "name", "country_id", "sectorId")
        if (b.list("categoryId").isEmpty()) errors += "The category field is required."
        if (errors.isNotEmpty()) fail(422, -2, *errors.toTypedArray())
        val id = c.int("company_id")!!
        for (k in listOf("name", "country_id", "oblast_id", "city", "phonenumber", "email", "website", "description",
            "language_id", "dnevnaya_stavka", "minutnaya_stavka", "dc_stavka")) b.get(k)?.takeIf { it.isJsonPrimitive }?.let { c.add(k, it) }
        val tarif = "%.4f".format(Locale.ROOT, (c.dbl("minutnaya_stavka") ?: 0.0) + (c.dbl("dc_stavka") ?: 0.0))
        c.addProperty("audio_tarif", tarif)
        c.addProperty("video_tarif", tarif)
        b.str("logo")?.takeIf { it.isNotBlank() && it != "null" }?.let {
            logos["company_$id.png"] = Base64.getMimeDecoder().decode(it)
            c.addProperty("logo", "company_$id.png")
        }
        sectorRows.removeIf { it.int("company_id") == id }
        val subs = b.list("subcategoryId")
        val descs = b.list("subcategoryDescription")
        b.list("categoryId").forEachIndexed { i, cat ->
            addSectorRow(id, obj("sector_id" to b.int("sectorId"), "category_id" to cat, "subcategory_id" to subs.getOrNull(i),
                "subcategory_desc" to descs.getOrNull(i)))
        }
    }

    private fun addSectorRow(companyId: Int, row: JsonObject) {
        row.addProperty("id", (sectorRows.maxOfOrNull { it.int("id")!! } ?: 0) + 1)
        row.addProperty("company_id", companyId)
        sectorRows += row
    }

    private fun rateCompany(u: User, b: JsonObject): JsonObject {
        val target = b.int("company_id")
        if (target == null || (b.dbl("rate") ?: 0.0) <= 0.0) fail(422, -2, "Fill all fields.")
        val rated = company(target) ?: fail(404, 0, "Company not found.")
        val own = companyOf(u) ?: fail(403, -1, "The user does not have a company.")
        val ownSectors = sectorsOf(own)
        if (ownSectors.isEmpty()) fail(403, -3, "The user's company has no sector.")
        if (sectorsOf(rated).any { it in ownSectors }) fail(403, -4, "A company of the same sector cannot be rated.")
        rate(target, u.id, b)
        return obj("status" to 1, "message" to "Rate accepted.")
    }

    private fun rate(companyId: Int, userId: Int, r: JsonObject) {
        rates[companyId to userId] = obj("rate" to r.dbl("rate"), "comment" to r.str("comment"))
        val all = rates.filterKeys { it.first == companyId }.values.map { it.dbl("rate")!! }
        company(companyId)!!.addProperty("rating", all.average().toFloat())
    }

    private fun tarif(c: JsonObject, callType: Int?) = c.str(if (callType == 2) "video_tarif" else "audio_tarif")

    private fun canCall(u: User, b: JsonObject): JsonObject {
        val callee = users.find { it.id.toString() == b.str("callee_id") }?.let(::companyOf) ?: fail(404, -2, "User not found.")
        val tarif = tarif(callee, b.int("call_type"))
        val t = tarif?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
        val minutes = if (t > 0) floor(u.balance / t).toInt() else 0
        val r = obj("balance" to u.balance, "tarif" to tarif, "can_call" to minutes.toString())
        if (minutes < 1) throw Fail(402, r.apply { addProperty("status", -1); add("message", JsonArray().apply { add("Insufficient balance.") }) })
        return r.apply { addProperty("status", 1) }
    }

    @Synchronized
    fun recordCall(callerId: Int, calleeId: Int, callType: Int, start: Long, end: Long) {
        val caller = users.first { it.id == callerId }
        val c = users.find { it.id == calleeId }?.let(::companyOf) ?: return
        val t = tarif(c, callType)?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
        val minutes = ceil((end - start) / 60000.0).toInt()
        val amount = round2(minOf(minutes * t, caller.balance))
        caller.balance = round2(caller.balance - amount)
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        calls += obj("caller_id" to callerId, "company_id" to c.int("company_id"), "call_type" to callType,
            "call_start" to f.format(Date(start)), "call_end" to f.format(Date(end)), "duration" to minutes.toString(),
            "tarif" to tarif(c, callType), "amount" to "%.2f".format(Locale.ROOT, amount))
    }

    private fun callHistory(u: User) = JsonArray().also { out ->
        calls.filter { it.int("caller_id") == u.id }.sortedByDescending { it.str("call_start") }.forEach { call ->
            val c = company(call.int("company_id"))
            out.add(call.deepCopy().apply {
                remove("caller_id")
                addProperty("company_name", c?.str("name"))
                addProperty("company_logo", c?.str("logo"))
            })
        }
    }

    private fun orderRegister(u: User, b: JsonObject): JsonObject {
        val amount = b.dbl("amount") ?: 0.0
        if (amount <= 0) fail(422, -1, "The amount must be positive.")
        val rate = conf.dbl("usd_tjs_rate")!!
        val o = Order(orders.size + 1, u.id, amount)
        orders += o
        return obj("order_id" to o.id, "amount_in_tjs" to round2(amount * rate), "currency_rate" to rate)
    }

    private fun orderStatus(u: User, b: JsonObject): JsonObject {
        val o = orders.find { it.id == b.int("order_id") && it.userId == u.id }
        val session = b.str("session_id") ?: ""
        if (o == null || PaymentGateway.orderOf(session) != o.id) return obj("status" to -1, "message" to "Order not found.")
        if (!PaymentGateway.isPaid(session)) return obj("status" to 0, "message" to "Not paid.")
        if (!o.paid) {
            o.paid = true
            u.balance = round2(u.balance + o.amount)
        }
        return obj("status" to 1, "message" to "Paid.")
    }

    @Synchronized
    fun logoZip(country: Int): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            companies.filter { it.int("country_id") == country }.mapNotNull { it.str("logo") }.distinct().forEach { name ->
                logos[name]?.let { zip.putNextEntry(ZipEntry(name)); zip.write(it); zip.closeEntry() }
            }
        }
    }.toByteArray()
}
