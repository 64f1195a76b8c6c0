// Backend stand-in: the endpoints of checkout, credits, partner purchases, payment card, purchases, invoices, on the in-memory state.
package stubs.server

fun Routes.purchaseRoutes() {
}
