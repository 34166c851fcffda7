// Replaces the Kotlin Android Extensions synthetic view accessors of card_item (on a View).
package kotlinx.android.synthetic.main.card_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galrelix.R

val View.card_icon: ImageView get() = findViewById(R.id.card_icon)
val View.card_title: TextView get() = findViewById(R.id.card_title)
val View.card_text: TextView get() = findViewById(R.id.card_text)
val View.card_rate: TextView get() = findViewById(R.id.card_rate)
