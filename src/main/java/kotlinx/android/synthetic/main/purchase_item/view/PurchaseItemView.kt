// Replaces the Kotlin Android Extensions synthetic view accessors of purchase_item (on a View).
package kotlinx.android.synthetic.main.purchase_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galrelix.R

/**
 * Each property is an extension on a row's item View and runs findViewById on every access.
 * Binding code that touches the same child several times can keep the result in a local. Ids
 * absent from the row layout find nothing.
 */
val View.hist_icon: ImageView get() = findViewById(R.id.hist_icon)
val View.hist_name: TextView get() = findViewById(R.id.hist_name)
val View.hist_rate: TextView get() = findViewById(R.id.hist_rate)
val View.hist_user: TextView get() = findViewById(R.id.hist_user)
val View.hist_amount: TextView get() = findViewById(R.id.hist_amount)
val View.hist_date: TextView get() = findViewById(R.id.hist_date)
val View.hist_count: TextView get() = findViewById(R.id.hist_count)
val View.hist_prevbal: TextView get() = findViewById(R.id.hist_prevbal)
val View.hist_aftbal: TextView get() = findViewById(R.id.hist_aftbal)
/**
 * Typed only as View, which is enough to attach a click listener for the row.
 */
val View.hist_print: View get() = findViewById(R.id.hist_print)
