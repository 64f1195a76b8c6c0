// Backend stand-in: the endpoints of checkout, credits, partner purchases, payment card, purchases, invoices, on the in-memory state.
// Billing answers unpaid: a user has no card unless a test's own call adds one (addCard); each
// purchase checks its price, the buyer's means (card, publisher credits, partner connection) and
// what the recipients own, then grants the licences and lists the purchase with its invoice.
package stubs.server

import com.google.gson.JsonObject
import java.util.UUID

/** A payment card on file; with [requiresAuthentication], a card payment waits for its confirmation. */
class Card(val requiresAuthentication: Boolean)

/** A purchase as GET users/{id}/purchases lists it (models.PurchaseItem); [paid] is null for partner offers. */
class StoredPurchase(val id: String, val buyerId: String, val formId: String, val recipients: List<String>, val paid: Map<String, Any?>?) {
    val created = System.currentTimeMillis() / 1000
}

class PurchaseStore {
    val cards = mutableMapOf<String, Card>()
    /** Setup-intent client secret -> user id (POST payment_intent). */
    val setupIntents = mutableMapOf<String, String>()
    /** Card payments waiting for authentication: client secret -> (buyer id, the purchase to complete). */
    val pendingPayments = mutableMapOf<String, Pair<String, StoredPurchase>>()
    val purchases = mutableListOf<StoredPurchase>()
    var purchaseCount = 0
}

val ServerState.purchaseStore get() = part { PurchaseStore() }

// Test hooks.

fun ServerState.addCard(userId: String, requiresAuthentication: Boolean = false) {
    purchaseStore.cards[userId] = Card(requiresAuthentication)
}

/** Offers one more price ([price] as models.Price.Store JSON) for a form. */
fun ServerState.offer(formId: String, price: Map<String, Any>) {
    val b = books.getValue(formId)
    books[formId] = SeedBook(b.formId, b.bookId, b.slug, b.title, b.authorIds, b.description, b.published, b.pages,
        b.prices + price, b.sample, b.color, b.chapters, b.publisher, b.language, b.isbn, b.tags)
}

/** The user's JSON fields of this area: the card ("stripe") for the user themself, and "admin". */
fun ServerState.purchaseUserJson(user: StoredUser, viewer: StoredUser?): Map<String, Any?> =
    (if (viewer?.id == user.id) mapOf("stripe" to (user.id in purchaseStore.cards)) else emptyMap()) +
        mapOf("admin" to user.admin)

/**
 * A provider's sign-in while signed in (Simon & Schuster or Google, to get a book): the account
 * already linked to [identity], else [user], who gets the link.
 */
fun ServerState.linkedOrLinking(identity: ProviderIdentity, user: StoredUser?): StoredUser? =
    authStore.linkedUser(this, identity) ?: user?.also {
        authStore.links[identity.provider to identity.subject] = it.id
        it.connections += identity.provider
    }

/** PUT users/{id} {"stripe": null}: the card is removed; the stand-in knows no payment method to add. */
fun Call.updateStripe(user: StoredUser): Reply {
    if (!json().get("stripe").isJsonNull) throw ApiError(406, "Unknown payment method", "invalid", "stripe")
    state.purchaseStore.cards.remove(user.id)
    return Reply.ok(mapOf("status" to 200))
}

fun Routes.purchaseRoutes() {
    get("forms/{id}/purchase/stripe") { call ->
        val (user, book) = call.buyer()
        val price = book.price(call.query("price_key"), "stripe")
        if (call.query("purchaser_kind") != "user" || call.query("purchaser_id") != user.id) throw ApiError(403, "Only the user themself can pay")
        val recipients = call.recipients(book, call.queryList("for"))
        Reply.ok(mapOf("paid" to mapOf("amount" to price.amount * recipients.size, "currency" to price["currency"]), "for" to recipients))
    }

    post("forms/{id}/purchase/stripe") { call ->
        val (user, book) = call.buyer()
        val body = call.json()
        val price = book.price(body.string("price_key"), "stripe")
        val recipients = call.recipients(book, body.ids("for"))
        val amount = price.amount * recipients.size
        if (body.get("amount")?.asInt != amount) throw ApiError(406, "The amount is not the price", "invalid", "amount")
        val card = call.state.purchaseStore.cards[user.id] ?: throw ApiError(406, "No payment card", "no-card", "stripe")
        val purchase = call.newPurchase(user, book, recipients, mapOf("amount" to amount, "currency" to price["currency"]))
        if (card.requiresAuthentication) {
            val secret = "pi_${UUID.randomUUID()}_secret"
            call.state.purchaseStore.pendingPayments[secret] = user.id to purchase
            return@post Reply(402, mapOf("status" to 402, "error" to "The payment needs authentication", "code" to "requires-action", "client_secret" to secret))
        }
        call.complete(purchase)
    }

    post("forms/{id}/purchase/stripe/confirm") { call ->
        val (user, book) = call.buyer()
        val secret = call.json().string("payment_id")
        val pending = call.state.purchaseStore.pendingPayments[secret]?.takeIf { it.first == user.id && it.second.formId == book.formId }
            ?: throw ApiError(402, "No payment to confirm", "payment_intent_authentication_failure")
        call.state.purchaseStore.pendingPayments.remove(secret)
        call.complete(pending.second)
    }

    post("forms/{id}/purchase/publisher-credits") { call ->
        val (user, book) = call.buyer()
        val body = call.json()
        val price = book.price(body.string("price_key"), "publisher-credits")
        val currency = price["publisher_currency"] as String
        if (body.get("amount")?.asInt != price.amount || body.string("publisher_currency") != currency) throw ApiError(406, "The amount is not the price", "invalid", "amount")
        val recipients = call.recipients(book, body.ids("for"))
        val cost = price.amount * recipients.size
        val balance = user.publisherCredits[currency] ?: 0
        if (balance < cost) throw ApiError(402, "Not enough credits", "insufficient-credits", "amount")
        user.publisherCredits[currency] = balance - cost
        call.complete(call.newPurchase(user, book, recipients, mapOf("amount" to cost, "publisher_currency" to currency)))
    }

    post("forms/{id}/purchase/simonschuster") { call ->
        val (user, book) = call.buyer()
        val body = call.json()
        book.price(body.string("price_key"), "simonschuster")
        if ("simonschuster" !in user.connections) throw ApiError(412, "No Simon & Schuster account", "no-simonschuster-connection")
        call.complete(call.newPurchase(user, book, call.recipients(book, body.ids("for")), null))
    }

    delete("auth/simonschuster") { call ->
        val user = call.requireUser()
        call.state.authStore.links.entries.removeIf { it.key.first == "simonschuster" && it.value == user.id }
        user.connections -= "simonschuster"
        Reply.noContent()
    }

    // A Medium employee is a user with a medium.com Google account among those linked.
    post("forms/{id}/purchase/medium-employee") { call ->
        val (user, book) = call.buyer()
        val body = call.json()
        book.price(body.string("price_key"), "medium-employee")
        val google = call.state.authStore.links.entries.filter { it.key.first == "google" && it.value == user.id }.map { it.key.second }
        if (google.isEmpty()) throw ApiError(412, "No Google account", field = "no-connection")
        if (google.none { it.endsWith("@medium.com", ignoreCase = true) }) throw ApiError(412, "Not a Medium account", field = "not-medium-account")
        call.complete(call.newPurchase(user, book, call.recipients(book, body.ids("for")), null))
    }

    post("forms/{id}/purchase/commandeer") { call ->
        val (user, book) = call.buyer()
        if (!user.admin) throw ApiError(403, "Only an admin can commandeer")
        call.json().ids("for").forEach { call.state.grantAccess(it, book.formId) }
        Reply.noContent()
    }

    post("payment_intent") { call ->
        val user = call.requireUser()
        val secret = "seti_${UUID.randomUUID()}_secret"
        call.state.purchaseStore.setupIntents[secret] = user.id
        Reply.ok(mapOf("client_secret" to secret))
    }

    get("users/{id}/purchases") { call ->
        val user = call.requireUser()
        if (user.id != call.param("id")) throw ApiError(403, "Only the user themself can see their purchases")
        call.page(call.state.purchaseStore.purchases.filter { it.buyerId == user.id }.reversed().map {
            mapOf("created" to it.created, "id" to it.id, "form" to it.formId, "nbr_licences" to it.recipients.size, "paid" to it.paid, "status" to "paid")
        })
    }

    // Only a paid purchase has an invoice; a partner offer's is a 404 (the app's "no invoice").
    get("purchases/{id}/invoice.pdf") { call ->
        val user = call.requireUser()
        val purchase = call.state.purchaseStore.purchases.firstOrNull { it.id == call.param("id") && it.buyerId == user.id }
            ?: throw ApiError.notFound("Purchase")
        val paid = purchase.paid ?: throw ApiError.notFound("Invoice")
        val amount = paid["currency"]?.let { "%.2f %s".format(paid["amount"] as Int / 100.0, it) } ?: "${paid["amount"]} ${paid["publisher_currency"]} credits"
        Reply.bytes(textPdf(listOf("Invoice ${purchase.id}", "Customer: ${user.username}", "Book: ${call.state.books[purchase.formId]?.title}",
            "Licences: ${purchase.recipients.size}", "Amount: $amount")), "application/pdf")
    }
}

private fun Call.buyer(): Pair<StoredUser, SeedBook> =
    requireUser() to (state.books[param("id")] ?: throw ApiError.notFound("Form"))

private fun SeedBook.price(key: String?, method: String): Map<String, Any> =
    prices.firstOrNull { it["key"] == key && it["method"] == method } ?: throw ApiError(404, "Price not found", "not-found", "price_key")

private val Map<String, Any>.amount: Int get() = this["amount"] as Int

private fun JsonObject.ids(name: String): List<String> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()

/** The recipients of a licence: known users who don't own the form yet (406 field "form" when one does). */
private fun Call.recipients(book: SeedBook, ids: List<String>): List<String> {
    if (ids.isEmpty()) throw ApiError(406, "No recipient", "invalid", "for")
    ids.forEach {
        if (it !in state.users) throw ApiError.notFound("User")
        if (state.hasAccess(it, book.formId)) throw ApiError(406, "Already purchased", "already-purchased", "form")
    }
    return ids.distinct()
}

private fun Call.newPurchase(user: StoredUser, book: SeedBook, recipients: List<String>, paid: Map<String, Any?>?) =
    StoredPurchase("purchase-${++state.purchaseStore.purchaseCount}", user.id, book.formId, recipients, paid)

private fun Call.complete(purchase: StoredPurchase): Reply {
    purchase.recipients.forEach { state.grantAccess(it, purchase.formId) }
    state.purchaseStore.purchases += purchase
    return Reply.noContent()
}

/** A one-page PDF of [lines] (Helvetica), written by hand so no PDF library is needed. */
fun textPdf(lines: List<String>): ByteArray {
    val text = lines.joinToString(" 0 -20 Td ") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj" }
    val content = "BT /F1 14 Tf 72 770 Td $text ET"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
