/*
 * Shows a searchable list of users, each row with contact, balance and due fields, deposit and
 * payment buttons and, for users whose role is not 2, a package picker. A filter built by
 * getFilter reads the full users list and replaces filtered_users, which getItemCount and
 * onBindViewHolder then read. Tapping the update button asks for confirmation, shows progress and
 * then calls post. post sends the user id and chosen package value to the server and reports the
 * reply in a dialog.
 */
package com.galrelix.wallet

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.Package
import com.galrelix.pojos.User
import org.json.JSONObject

class UserAdapter(
    var users:ArrayList<User>,
    var packages:ArrayList<Package>
) : RecyclerView.Adapter<UserAdapter.ViewHolder>(),Filterable {
    /**
     * Starts as the same list object as users, so before any filter runs, and after an empty
     * query, both names refer to one list.
     */
    var filtered_users:ArrayList<User> = users

    override fun getFilter(): Filter {
        return object :Filter(){
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                // A null or empty query returns the full users list itself rather than a copy, so
                // every user is shown.
                val temp_users = if (constraint == null || constraint.isEmpty()) users else {
                    val temp_users = ArrayList<User>()
                    for (user in users){
                        // A user matches if the query appears in the name or the email, case
                        // ignored, or in the mobile as stored.
                        if (
                            user.name.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                user.email.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                user.mobile.contains(constraint.toString())
                        ){
                            // Matches keep the order they have in users, and because the three
                            // tests are joined with ||, each user is added at most once.
                            temp_users.add(user)
                        }
                    }
                    temp_users
                }
                val results = FilterResults()
                results.values = temp_users
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results != null) {
                    // The unchecked cast holds because performFiltering always stores an
                    // ArrayList<User> in values; notifyDataSetChanged is needed because the row
                    // count usually changes.
                    filtered_users = (results.values as ArrayList<User>)
                    notifyDataSetChanged()
                }
            }

        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_item,parent,false))
    }

    override fun getItemCount(): Int {
        return filtered_users.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = filtered_users.get(position)
        holder.bind(user)
    }

    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        fun bind(user: User){
            itemView.findViewById<AppCompatTextView>(R.id.user_name).text = user.name
            itemView.findViewById<AppCompatTextView>(R.id.user_email).text = user.email
            itemView.findViewById<AppCompatTextView>(R.id.user_mobile).text = user.mobile
            itemView.findViewById<AppCompatTextView>(R.id.user_address).text = user.address
            // Balance is shown as a Double's text, so a balance of 12 appears as 12.0, here and
            // again in the user_bal view.
            itemView.findViewById<AppCompatTextView>(R.id.user_balance).text = user.balance.toDouble().toString()
            itemView.findViewById<AppCompatTextView>(R.id.user_bal).text = user.balance.toDouble().toString()
            itemView.findViewById<AppCompatTextView>(R.id.user_due).text = user.due


            itemView.findViewById<AppCompatButton>(R.id.user_deposit).setOnClickListener {
                // Both buttons open the same fragment for this user, with 1 for the deposit button
                // and 2 for the payment button.
                App.replaceFragment(DepositFragment.newInstance(user,1))
            }
            itemView.findViewById<AppCompatButton>(R.id.user_payment).setOnClickListener {
                App.replaceFragment(DepositFragment.newInstance(user,2))
            }
            // Binding needs a logged-in user; if App.user() returns null, the !! throws while the
            // row is being bound.
            val app_user = App.user()!!
            // For role 2 the picker and its button are hidden, so rows bound for such a user can
            // never reach post.
            if(app_user.role.toInt()==2){
                itemView.findViewById<Spinner>(R.id.spinner).visibility = View.GONE
                itemView.findViewById<AppCompatButton>(R.id.user_update_package).visibility = View.GONE
            }else{
                // Labels follow the order of packages, so a spinner position is also an index into
                // packages; both the selection loop and the click handler depend on this.
                val spinnerArrayAdapter = ArrayAdapter(itemView.context,R.layout.spinner_item,packages.map { it.text })
                    itemView.findViewById<Spinner>(R.id.spinner).prompt = "-Select Package-"
                    itemView.findViewById<Spinner>(R.id.spinner).adapter = spinnerArrayAdapter
                    // Selects the package whose value equals user.Packages. If that value is empty
                    // or matches nothing, no selection is made here.
                    for ((i, package_) in packages.withIndex()) {
                        if(user.Packages!=""&&package_.value.toString()==user.Packages){
                            itemView.findViewById<Spinner>(R.id.spinner).setSelection(i)
                        }
                    }

                // The selected position is read when the button is tapped, not when the row is
                // bound, so it reflects whatever the user last picked.
                itemView.findViewById<AppCompatButton>(R.id.user_update_package).setOnClickListener {
                    App.showConfirmation("are you sure!", "to set this package", cancel = true, confirm = true) {
                        App.showProgress("Please wait", "Setting Package..") {
                            post("user/update/package", "wallet", arrayListOf("pk", "value"), arrayListOf(
                                    user.id.toString(),
                                    packages[itemView.findViewById<Spinner>(R.id.spinner).selectedItemPosition].value.toString()
                            ))
                        }
                    }
                }
            }


        }
        /**
         * Each name in n is paired with the value at the same index in p to build the body, and
         * url is appended to the fixed base address; the token header comes from the stored user.
         */
        fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>){
            AndroidNetworking.post("https://wallet-api.example/api/v2/${url}")
                .addHeaders("token",App.user()?.tocken)
                .addBodyParameter(App.toHashMap(n, p))
                .build()
                .getAsJSONObject(object :JSONObjectRequestListener{
                    override fun onResponse(response: JSONObject?) {
                        Log.w("Response", response.toString())
                        if(response!=null){
                            App.hideSwal()
                            // When the reply flags error, the status defaults to FAILURE if
                            // missing, and confirming the dialog logs the user out.
                            if (response.optBoolean("error", false)){
                                App.showConfirmation(response.optString("status","FAILURE"),response.optString("description"),
                                    App.getAlertType(response.optString("status","FAILURE")),false,true){
                                    App.logout()
                                }
                            }else{
                                // On success, the reply's own status and description are shown,
                                // and confirming the dialog does nothing more.
                                App.showConfirmation(response.optString("status"),response.optString("description"),
                                    App.getAlertType(response.optString("status"))
                                    ,false,true){}
                            }
                        }
                    }

                    // Any failed request ends here: details are logged when present, the progress
                    // dialog is closed and a generic warning is shown.
                    override fun onError(anError: ANError?) {
                        if (anError != null) {
                            Log.w("Error",anError.errorBody+"\n"+anError.errorDetail+"\n"+anError.message)
                        }
                        App.hideSwal()
                        App.showConfirmation("Oops",
                            "Something Went Wrong", SweetAlertDialog.WARNING_TYPE,false,true){

                        }
                    }
                })
        }
    }
}
