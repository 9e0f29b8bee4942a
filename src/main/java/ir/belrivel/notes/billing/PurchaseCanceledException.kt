package ir.belrivel.notes.billing

/** Thrown when the user cancels a purchase. */
class PurchaseCanceledException(message: String) : Exception(message)
