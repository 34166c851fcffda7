// Replaces the Kotlin Android Extensions synthetic view accessors of fragment_phistory (on a View).
package kotlinx.android.synthetic.main.fragment_phistory.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.R

val View.history_rv: RecyclerView get() = findViewById(R.id.history_rv)
