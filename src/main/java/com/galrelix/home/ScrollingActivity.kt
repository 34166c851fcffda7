/*
 * Runs the home screen: a drawer, a collapsing app bar holding a news pager, a search box and the
 * fragment container that `App` fills. `onCreate` does its setup in order: it hands `App` the
 * fragment manager and this activity, shows a `CatFragment`, asks for Bluetooth permissions on
 * Android 12 and later, and starts the repeating news fetch. It then fills the drawer header from
 * `App.user()` and registers the balance receiver. News moves from `runnableCode` through `post`
 * to `setupNews`, and every run shares the one `handler`. Search text and balance broadcasts go to
 * whichever fragment is in `R.id.container`.
 */
package com.galrelix.home

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.github.vivchar.viewpagerindicator.ViewPagerIndicator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.galrelix.R
import com.galrelix.about.AboutFragment
import com.galrelix.app.App
import com.galrelix.cards.CardListFragment
import com.galrelix.dashboard.CatFragment
import com.galrelix.dashboard.NewsAdapter
import com.galrelix.history.DHistoryFragment
import com.galrelix.history.DailyHistoryFragment
import com.galrelix.history.EHistoryFragment
import com.galrelix.history.FHistoryFragment
import com.galrelix.history.PHistoryFragment
import com.galrelix.profile.ProfileFragment
import com.galrelix.wallet.WalletFragment

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import org.json.JSONArray
import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Uses `EasyPermissions` callbacks, so permission results that reach `onRequestPermissionsResult`
 * are passed on to `EasyPermissions`, which then calls `onPermissionsGranted` or
 * `onPermissionsDenied` here.
 */
class ScrollingActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
	lateinit var handler: Handler
	/**
	 * Found inside `collapsing_view` in `onCreate`. It is hidden while the app bar is fully
	 * collapsed and shown again at any other offset.
	 */
	lateinit var news_pager: ViewPager
	/**
	 * Replaced with a new adapter on every successful news response.
	 */
	lateinit var news_adapter: NewsAdapter
	lateinit var toolbar_view: Toolbar
	/**
	 * Stays true for 2000 ms after the first back press on the home `CatFragment`. A second press
	 * inside that window finishes the activity.
	 */
	private var doubleBackToExitPressedOnce = false

	/**
	 * Registered in `onCreate` for the local action `balance_updates` and unregistered in
	 * `onDestroy`. Intents without a `balance` extra are ignored, and the extra's value is never
	 * read: the shown name, email and balance are read again from `App.user()`.
	 */
	val balance_updates_receiver = object: BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			Log.w("BALANCE_RECEVER", "TRUE")
			if (intent != null && intent.hasExtra("balance")) {
				// Index 0 is the first header view of the drawer.
				val header_view = findViewById<NavigationView>(R.id.navigation).getHeaderView(0)
				header_view?.let {
					App.user()?.let{ user ->
						header_view.findViewById<AppCompatTextView>(R.id.header_name).text   = user.name
						header_view.findViewById<AppCompatTextView>(R.id.header_email).text   = user.email
						// The balance is shown as a `Double` string, so a balance of 12.5 shows as
						// "12.5" here and as "BAL= 12.5" in `home_balance`.
						header_view.findViewById<AppCompatTextView>(R.id.header_balance).text   = user.balance!!.toDouble().toString()
						// The nullable lookup skips the update if `home_balance` is not in the
						// current layout.
						findViewById<TextView?>(R.id.home_balance)?.text = "BAL= "+App.user()?.balance?.toDouble()
						if ("brand_a" == "brand_b" || "brand_a" == "brand_c"){
							val activity = supportFragmentManager.findFragmentById(R.id.container)
							if (activity is CatFragment) activity.refreshData("RECEIVER")
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps the context with `ViewPump`, then pins `fontScale` to 1.0 so the system font-size
	 * setting does not resize this screen's text. `applyOverrideConfiguration` must run here,
	 * before the activity's resources are first used.
	 */
	override fun attachBaseContext(newBase: Context) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
		val overrideConfiguration = Configuration(newBase.resources?.configuration)
		overrideConfiguration.fontScale = 1.0f
		applyOverrideConfiguration(overrideConfiguration)
	}

	/**
	 * Runtime permissions that exist only from API 31 (S) onward, so they are requested only
	 * there.
	 */
	private val BLUETOOTH_PERMISSIONS_S = arrayOf(
		Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.BLUETOOTH_CONNECT
	)

	/**
	 * Below API 31 it does nothing. If any of the two permissions is missing, it asks again with
	 * request code 1234, and the answer comes back through `onRequestPermissionsResult`.
	 */
	private fun checkBtPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (!EasyPermissions.hasPermissions(this, *BLUETOOTH_PERMISSIONS_S)) {
				EasyPermissions.requestPermissions(
					this,
					"App needs bluetooth/near by devices permission print receipt.\nIf permission not app will crash",
					1234,
					*BLUETOOTH_PERMISSIONS_S
				)
			}
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
	}

	override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
		// If any denial is permanent, the settings dialog sends the user to the app's system
		// settings. Otherwise nothing happens until the next `onCreate` asks again.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			AppSettingsDialog.Builder(this).build().show()
		}
	}

	override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

	}

	override fun onRationaleAccepted(requestCode: Int) {

	}

	override fun onRationaleDenied(requestCode: Int) {

	}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// `App` gets the fragment manager and this activity before any `App.addFragment` or
		// `App.replaceFragment` call made from here.
		App.setFM(supportFragmentManager)
		App.setContextObj(this)

		setContentView(R.layout.activity_scrolling)
		news_pager = findViewById<View>(R.id.collapsing_view).findViewById(R.id.news_pager)
		// The first screen is a `CatFragment` built from an empty JSON array text and `false`.
		App.addFragment(CatFragment.newInstance("[]", false))
		setSupportActionBar(findViewById(R.id.toolbar))
		checkBtPermission()

		// `toolbar_view` must be set before `setupNavigationDrawer`, which attaches the
		// drawer-opening click listener to it.
		toolbar_view = findViewById<Toolbar>(R.id.toolbar)

		// `getNews` creates `handler` and queues the first fetch. `onResume` then removes that
		// queued run and posts it again, so only one fetch chain runs.
		getNews()

		setupNavigationDrawer()

		//setup navigation header
		val header_view = findViewById<NavigationView>(R.id.navigation).getHeaderView(0)
		// If `App.user()` is null, the header and home balance keep their layout defaults.
		header_view?.let {
			App.user()?.let{ user ->
				header_view.findViewById<AppCompatTextView>(R.id.header_name).text   = user.name
				header_view.findViewById<AppCompatTextView>(R.id.header_email).text   = user.email
				header_view.findViewById<AppCompatTextView>(R.id.header_balance).text   = user.balance!!.toDouble().toString()
				findViewById<TextView>(R.id.home_balance).text = "BAL= "+user.balance!!.toDouble().toString()
			}
		}

		// Every bottom item is accepted and highlighted, but the listener performs no navigation.
		findViewById<BottomNavigationView>(R.id.bottom_navigation_view).setOnNavigationItemSelectedListener { true }
		// Most items swap the container fragment through `App.replaceFragment` and close the
		// drawer. About opens as a dialog fragment. Logout and PIN reset run only after the user
		// confirms the `SweetAlertDialog`. Unknown ids are consumed without any action.
		findViewById<NavigationView>(R.id.navigation).setNavigationItemSelectedListener(object: NavigationView.OnNavigationItemSelectedListener{
			override fun onNavigationItemSelected(it: MenuItem): Boolean {
				when(it.itemId){
					R.id.nav_about -> {
						AboutFragment().show(supportFragmentManager, "about")
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}
					R.id.nav_daily -> {
						App.replaceFragment(DailyHistoryFragment.newInstance())
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}
					R.id.nav_due -> {
						App.replaceFragment(DHistoryFragment.newInstance())
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}

					R.id.nav_earnings -> {
						App.replaceFragment(EHistoryFragment.newInstance())
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}

					R.id.nav_funds -> {
						App.replaceFragment(FHistoryFragment.newInstance())
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}

					R.id.nav_logout -> {
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						App.showConfirmation("are you sure!", "to logout", SweetAlertDialog.NORMAL_TYPE, true, true) { App.logout() }
						return true
					}

					R.id.nav_profile -> {
						App.replaceFragment(ProfileFragment.newInstance())
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}
					R.id.nav_purchases -> {
						App.replaceFragment(PHistoryFragment.newInstance())
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}
					R.id.nav_settings -> {
						App.showConfirmation("are you sure!", "to set NEW PIN", SweetAlertDialog.NORMAL_TYPE, true, true) { App.resetPIN() }
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}
					R.id.nav_wallet -> {
						App.replaceFragment(WalletFragment.newInstance())
						findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
						return true
					}
					else ->{
						return true
					}
				}
			}
		})

		if ("brand_a" == "brand_c" || "brand_a" == "brand_b") {
			findViewById<LinearLayoutCompat>(R.id.home_balance_wrapper).visibility = View.GONE
		}

		// Registered in `onCreate`, not `onResume`, so balance updates still reach the views while
		// the activity is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(balance_updates_receiver, IntentFilter("balance_updates"))

	}

	override fun onDestroy() {
		super.onDestroy()
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balance_updates_receiver)
	}

	/**
	 * Tapping the search item collapses the app bar. Every text change is sent to the filter of
	 * the current fragment's adapter.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_scrolling, menu)
		val searchItem = menu.findItem(R.id.action_search)
		searchItem.setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener{
			override fun onMenuItemClick(item: MenuItem?): Boolean {

				findViewById<AppBarLayout>(R.id.app_bar).setExpanded(false)

				return true
			}

		})
		// The menu's `action_search` item must use the androidx `SearchView` as its action view,
		// or this cast throws.
		val searchView = searchItem.actionView as SearchView
		val search_text = searchView.findViewById<EditText>(R.id.search_src_text)
		val search_close_btn = searchView.findViewById<ImageView>(R.id.search_close_btn)
		// Tints the query text, hint and close icon with the toolbar icon color so they match the
		// toolbar.
		search_text.setTextColor(resources.getColor(R.color.toolbar_icon_color))
		search_text.setHintTextColor(resources.getColor(R.color.toolbar_icon_color))
		search_close_btn.setColorFilter(resources.getColor(R.color.toolbar_icon_color))
		searchView.queryHint = "Search"
		searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
			override fun onQueryTextChange(newText: String?): Boolean {

				Log.w("SEARCH", newText.toString())
				newText?.let{
					// Only `WalletFragment` and `CardListFragment` are filtered, and only when
					// `isInitialized()` returns true. Queries typed on any other screen are
					// ignored.
					val activity = supportFragmentManager.findFragmentById(R.id.container)
					if (activity is  WalletFragment){
						Log.w("SEARCH", "1")
						if (activity.isInitialized()) activity.adapter.filter.filter(newText)
					}else if (activity is  CardListFragment){
						Log.w("SEARCH", "2")
						if (activity.isInitialized()) activity.card_adapter.filter.filter(newText)
					}
				}
				return true
			}

			// Consumes submit without doing anything, because filtering already happens on each
			// keystroke.
			override fun onQueryTextSubmit(query: String?): Boolean {
				return true
			}

		})

		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {

			// Starts one extra news fetch outside the timer. The timer schedule is unchanged, and
			// the return value is still `super`'s.
			R.id.action_refresh -> {
				post("news", "news", arrayListOf(), arrayListOf())
				super.onOptionsItemSelected(item)
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	override fun onPause() {
		super.onPause()
		// This stops the repeating news fetch until onResume starts it again. handler is lateinit
		// and is only set in getNews, so onCreate must call getNews before the activity can pause.
		handler.removeCallbacks(runnableCode)
	}

	override fun onResume() {
		super.onResume()
		// Removing before posting keeps at most one pending run. This also restarts the chain that
		// `onPause` stopped.
		handler.removeCallbacks(runnableCode)
		handler.post(runnableCode)
	}

	fun getNews(){
		handler = Handler()
		handler.post(runnableCode)
	}

	/**
	 * Each run sends the news request, then schedules itself again on `handler`. The chain ends
	 * only through `removeCallbacks` in `onPause` or `onResume`.
	 */
	val runnableCode = object: Runnable {
		override fun run() {
			handler.postDelayed({
			}, 60000)
			post("news", "news", arrayListOf(), arrayListOf())
			//change this to make news refresh time smaller or bigger. default at 2 minutes
			handler.postDelayed(this, 120000)
		}
	}

	/**
	 * Builds a fresh adapter from the whole array and rebinds the indicator, so its dot count
	 * matches the new number of news items.
	 */
	fun setupNews(news: JSONArray){
		news_adapter = NewsAdapter(this, news)
		news_pager.adapter = news_adapter
		findViewById<ViewPagerIndicator>(R.id.view_pager_indicator).setupWithViewPager(news_pager)
	}

	private fun setupNavigationDrawer() {
		// Create an ActionBarDrawerToggle object and initialize the
		// drawer-opened and drawer-closed strings. This connects the drawer
		// indicator to the drawer open and close events.
		val mDrawerToggle = object: ActionBarDrawerToggle(this, findViewById(R.id.drawer_layout), R.string.open, R.string.close) {
			// Content shrinks by `slideOffset / scaleFactor`. With the drawer fully open (offset
			// 1), the scale is 1 - 1/5 = 0.8. With it half open, the scale is 0.9, and with a 300
			// px drawer the content is shifted 150 px.
			val scaleFactor = 5f
			override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
				super.onDrawerSlide(drawerView, slideOffset)
				//First input value is set to change slide offset distance. When set to 1 navigation drawer comes out completely.
				//When set to 0, navigation drawer will be hidden completely.
				//Second scaleFactor variable is set to change the scaling effect of the content (NavHost)
				//Less value means low movement and large value means giving it a moving effect
				val slideX: Float = drawerView.width * slideOffset
				findViewById<RelativeLayout>(R.id.content).translationX = slideX
				findViewById<RelativeLayout>(R.id.content).scaleX = 1 - (slideOffset / scaleFactor)
				findViewById<RelativeLayout>(R.id.content).scaleY = 1 - (slideOffset / scaleFactor)
			}

			override fun onDrawerOpened(drawerView: View) {
				super.onDrawerOpened(drawerView)
				// Opening the drawer collapses the app bar, which also hides the news pager
				// through the offset listener below.
				findViewById<AppBarLayout>(R.id.app_bar).setExpanded(false)
			}

			override fun onDrawerClosed(drawerView: View) {
				super.onDrawerClosed(drawerView)
			}
		}

		// Set the drawer toggle as the DrawerListener
		mDrawerToggle.isDrawerIndicatorEnabled = true
		mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu	)

		mDrawerToggle.syncState()
		// A transparent scrim and zero elevation leave the scaled, shifted content visible beside
		// the drawer without a shadow.
		findViewById<DrawerLayout>(R.id.drawer_layout).setScrimColor(Color.TRANSPARENT)
		findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerElevation(0f)
		findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(mDrawerToggle)

		toolbar_view.setNavigationOnClickListener { findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START) }
		// From Lollipop on, removing the outline provider and state list animator drops the app
		// bar's shadow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			findViewById<AppBarLayout>(R.id.app_bar).outlineProvider = null
			findViewById<AppBarLayout>(R.id.app_bar).stateListAnimator = null
		}

		findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(object: AppBarLayout.OnOffsetChangedListener{
			override fun onOffsetChanged(layout: AppBarLayout, offset: Int) {
				// The bar is fully collapsed when `offset` equals minus (collapsing layout height
				// minus toolbar height). With heights 600 and 150, that happens only at -450,
				// which shows the app name and hides the pager. Every other offset clears the
				// title and shows the pager.
				if (offset == -findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).height + findViewById<Toolbar>(R.id.toolbar).height){
					Log.w("COLL","true")
					layout.bringToFront()
					findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = resources.getString(R.string.app_name)
					news_pager.visibility = View.GONE
				}else {
					Log.w("COLL", "false")
					findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = ""
					news_pager.visibility = View.VISIBLE
				}

			}

		})

	}

	/**
	 * An open drawer is closed first. If the home `CatFragment` has `card` false, the double-press
	 * exit applies. In every other case the default back handling runs.
	 */
	override fun onBackPressed() {
		if(findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START) ){
			findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
		}else{
			val activity = this.supportFragmentManager.findFragmentById(R.id.container)
			if (activity is CatFragment){

				if (!activity.card){
					if (doubleBackToExitPressedOnce) {
						finish()
						return
					}
					doubleBackToExitPressedOnce = true
					Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
					// A new main-thread `Handler` resets the flag after 2000 ms, so two presses
					// far apart do not exit.
					Handler().postDelayed(object: Runnable {
						override fun run() {
							doubleBackToExitPressedOnce = false
						}
					}, 2000)
				}else {
					Log.w("card", "false")
					super.onBackPressed()
				}
			}else {
				Log.w("card", "not cat")
				super.onBackPressed()
			}

		}
	}

	/**
	 * Posts to the base API path plus `url`, with the user's `tocken` as the `token` header. The
	 * body is built from `n` and `p` through `App.toHashMap`. Only the response's `news` array is
	 * used. Errors are only logged, so the pager keeps its last adapter.
	 */
	fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>){
		AndroidNetworking.post("https://payments.example/api/v2/"+url)
			.addHeaders("token", App.user()?.tocken)
			.addBodyParameter(App.toHashMap(n, p))
			.build()
			.getAsJSONObject(object: JSONObjectRequestListener {
				override fun onResponse(response: JSONObject) {
					response.optJSONArray("news")?.let { setupNews(it) }
				}

				override fun onError(anError: ANError) {
					Log.w("NEWS", anError.toString())
				}
			})
	}
}
