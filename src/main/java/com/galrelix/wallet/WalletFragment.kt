/*
 * Shows the signed-in user's wallet balance and a list of users, both loaded from a wallet
 * service. The inflated view is kept in root_view and handed back on later calls, so onViewCreated
 * wires up the list, the refresh and create buttons and the first load only once. Each load opens
 * a progress dialog whose callback calls post. The response hides that dialog, stores any returned
 * user, shows the balance, refills the package list and passes the users array to makeData, which
 * builds the list adapter.
 */
package com.galrelix.wallet

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.auth.SignUpFragment
import com.galrelix.pojos.Package
import com.galrelix.pojos.User
import kotlinx.android.synthetic.main.fragment_wallet.*
import org.json.JSONArray
import org.json.JSONObject

class WalletFragment : Fragment() {
    var root_view: View? = null
    lateinit var users:ArrayList<User>
    var packages= ArrayList<Package>()
    lateinit var sad: SweetAlertDialog
    lateinit var adapter: UserAdapter
    // set when the cached view is reused, so setup runs only once
    var is_resumed: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view outlives onDestroyView here, so the same View comes back instead of a new one
        // being inflated.
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.fragment_wallet, container, false)
        } else {
            is_resumed = true
        }
        return root_view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!is_resumed) {
            wallet_rv.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            wallet_refresh.setOnClickListener {
                refreshWallet()
            }
            val user = App.user()
            // Role is compared as the string "2". The click listener below is still attached even
            // when the button is hidden.
            if(user?.role=="2")
                wallet_create.visibility=View.GONE
            wallet_create.setOnClickListener {
                App.replaceFragment(SignUpFragment())
            }
            // sad must be assigned before a response can arrive, because both onResponse and
            // onError close the dialog through this field.
            sad = App.showProgress("Please wait", "Loading wallet info..") {
                post("user/wallet/check", "wallet", ArrayList(), ArrayList())
            }

        }
    }
    fun refreshWallet(){
        sad = App.showProgress("Please wait", "Loading wallet info..") {
            post("user/wallet/check", "wallet", ArrayList(), ArrayList())
        }
    }
    /**
     * n and p are turned into the form body by App.toHashMap. Both callers here pass empty lists,
     * so only the token header identifies the request.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        AndroidNetworking.post("https://wallet-service.example/api/v2/$url")
            .addHeaders(
                "token", App.user()?.tocken
            )
            .addBodyParameter(App.toHashMap(n, p))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", "$response")
                    response?.apply {
                        App.hideSwal(sad = sad)
                        // A response with error true shows its status and description, and
                        // confirming that dialog calls App.logout.
                        if (optBoolean("error", false)) {
                            App.showConfirmation(optString("status", "FAILURE"),
                                optString("description"),
                                App.getAlertType(optString("status", "FAILURE")),
                                false,
                                true,
                                func = { App.logout() })
                        } else if (optString("status") == "SUCCESS") {
                            // The stored user is replaced only when the response carries a
                            // non-null user object. Otherwise the balance below comes from the
                            // user that was already stored.
                            if (has("user") && !isNull("user"))
                                App.setUser(optJSONObject("user").toString())
                            App.user()?.apply {
                                root_view!!.findViewById<TextView>(R.id.wallet_balance).text = balance.toDouble().toString()
                            }
                            // Packages are rebuilt only when both users and packages are present.
                            // A response with users but no packages keeps the previous package
                            // list.
                            if (has("users")){
                                if (has("packages")){
                                    packages.clear()
                                    // placeholder entry shown first in the package picker
                                    packages.add(Package("-select package-",0))
                                    val pk_data = optJSONArray("packages")
                                    // Gson parses the array's JSON text into Package objects,
                                    // which go after the placeholder, so the placeholder always
                                    // sits at index 0.
                                    val sdata:Array<Package> =  Gson().fromJson("$pk_data",Array<Package>::class.java)
                                    packages.addAll(sdata.toMutableList())
                                }
                                makeData(optJSONArray("users"))
                            }
                        }
                        else
                            App.showConfirmation(optString("status"),
                                optString("description"),
                                App.getAlertType(optString("status")),
                                false,
                                true,
                                func = {
                                })
                    }
                }

                // Network and parse failures are only logged and shown as a generic warning, with
                // no logout.
                override fun onError(anError: ANError?) {
                    anError?.let {
                        Log.w("Error", "${it.errorBody}\n${it.errorDetail}\n${it.message}")
                    }
                    App.hideSwal(sad = sad)
                    App.showConfirmation("Oops",
                        "Something Went Wrong",
                        SweetAlertDialog.WARNING_TYPE,
                        false,
                        true,
                        func = { })
                }

            })
    }

    /**
     * True once makeData has built an adapter at least once.
     */
    fun isInitialized() = ::adapter.isInitialized
    fun makeData(data:JSONArray){
        // Each call starts a fresh list, so the adapter built below never shares users with an
        // earlier load.
        users = ArrayList()
        (0..data.length()-1).forEach{
            users.add(Gson().fromJson("${data.optJSONObject(it)}", User::class.java))
        }
        // An empty first result creates no adapter. Once an adapter exists, even an empty result
        // replaces it, so the list clears.
        if (users.size>0 || ::adapter.isInitialized){
            adapter = UserAdapter(users,packages)
            root_view!!.findViewById<RecyclerView>(R.id.wallet_rv).adapter = adapter
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                WalletFragment().apply {
                    // The arguments Bundle is empty, and onCreate reads nothing from it.
                    arguments = Bundle().apply {
                    }
                }
    }
}
