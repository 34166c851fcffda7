/*
 * Holds app-wide compile-time string constants for server addresses, brand values and two other
 * names.
 */
package com.galrelix.helper

class Constants {
    companion object {
        const val BASE_URL = "http://demowallet.example/api/v2/"
        const val BANNER_URL = "http://demowallet.example/uploads/banner/"
        const val ICON_URL = "http://demowallet.example/uploads/card/"
        /**
         * ICON_URL, DASH_ICON_URL and NEWS_ICON_URL currently hold the same path, but each must be
         * changed on its own.
         */
        const val DASH_ICON_URL = "http://demowallet.example/uploads/card/"
        const val NEWS_ICON_URL = "http://demowallet.example/uploads/card/"
        const val BRAND = "1"
        const val BRAND_NAME = "DemoWallet"
        const val AUTH_USER = "auth_user"
        const val CARD_CACHE = "card_cache"
    }
}
