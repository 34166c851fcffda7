// Replaces the Kotlin Android Extensions synthetic view accessors of fragment_wallet.
package kotlinx.android.synthetic.main.fragment_wallet

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.R

/**
 * Each read calls requireView, which throws before the fragment has a view or after it is
 * destroyed, and then searches the view tree anew.
 */
val Fragment.wallet_rv: RecyclerView get() = requireView().findViewById(R.id.wallet_rv)
val Fragment.wallet_refresh: View get() = requireView().findViewById(R.id.wallet_refresh)
val Fragment.wallet_create: View get() = requireView().findViewById(R.id.wallet_create)
/**
 * Typed as TextView so callers can set the shown balance; the other accessors give a list or plain
 * views.
 */
val Fragment.wallet_balance: TextView get() = requireView().findViewById(R.id.wallet_balance)
