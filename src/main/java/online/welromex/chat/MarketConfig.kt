/*
 * Holds three marketplace page addresses as compile-time string constants.
 */
package online.welromex.chat

/** Marketplace URLs. */
object MarketConfig {
    const val HOME = "https://market.example/marketplace/"
    const val POST = "https://market.example/marketplace-post/"
    const val SHOP = "https://market.example/seller-dashboard/"
}
