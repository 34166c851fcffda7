// Replaces the Kotlin Android Extensions synthetic view accessors of fragment_phistory.
package kotlinx.android.synthetic.main.fragment_phistory

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.R
import com.google.android.material.textfield.TextInputEditText

/**
 * Each read calls requireView, which throws while the fragment has no view. It then searches the
 * tree again, so hold the result rather than re-reading it in a loop.
 */
val Fragment.history_rv: RecyclerView get() = requireView().findViewById(R.id.history_rv)
val Fragment.from: TextInputEditText get() = requireView().findViewById(R.id.from)
val Fragment.to: TextInputEditText get() = requireView().findViewById(R.id.to)
/**
 * Typed only as View, which is enough to attach a click listener.
 */
val Fragment.filter: View get() = requireView().findViewById(R.id.filter)
