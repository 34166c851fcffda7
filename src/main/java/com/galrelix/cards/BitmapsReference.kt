/*
 * Exposes the bitmaps list of one CardDetailFragment as a mutable property reference, with set
 * casting the value to an ArrayList of Uri before storing it.
 */
package com.galrelix.cards

internal class BitmapsReference(receiver: com.galrelix.cards.CardDetailFragment) : kotlin.jvm.internal.MutablePropertyReference0Impl(receiver, com.galrelix.cards.CardDetailFragment::class.java, "bitmaps", "getBitmaps()Ljava/util/ArrayList;", 0) {

    override fun get(): Any? {
        return (receiver as com.galrelix.cards.CardDetailFragment).bitmaps
    }

    override fun set(value: Any?) {
        (receiver as com.galrelix.cards.CardDetailFragment).bitmaps = value as java.util.ArrayList<android.net.Uri>
    }
}
