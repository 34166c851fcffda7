/*
 * Holds process-wide state in a companion object and initializes the networking, font-injection
 * and printer libraries when the process starts. That state is the current context, the
 * FragmentManager, the last SweetAlertDialog and the preference handles. The fragment helpers work
 * on R.id.container through the manager passed to setFM, so setFM must run before any of them. The
 * auth helpers keep the logged-in user as a JSON string under the key "auth_user" in the
 * preferences file of the same name. The dialog helpers overwrite the shared sad field, so
 * hideSwal acts on the most recently built dialog by default.
 */
package com.galrelix.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.google.gson.Gson
import com.galrelix.R
import com.galrelix.auth.AuthActivity
import com.galrelix.auth.PINActivity
import com.galrelix.dashboard.CatFragment
import com.galrelix.lite.utils.SunmiPrintHelper
import com.galrelix.pojos.User
import com.mazenrashed.printooth.Printooth
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import org.jetbrains.anko.intentFor

class App : MultiDexApplication() {
    companion object {
        lateinit var context:Context
        @JvmStatic lateinit var sad:SweetAlertDialog
        lateinit var ed:SharedPreferences.Editor
        lateinit var sp: SharedPreferences
        lateinit var fm:FragmentManager
        fun setFM(fm2:FragmentManager){
            fm=fm2;
        }
        fun setContextObj(cxt:Context){
            context = cxt;
        }
        /**
         * If the container already holds a fragment with the same simple class name as frag, that
         * fragment is removed and the back stack is popped before the replace. CatFragment is
         * exempt from this. This keeps two copies of one screen from stacking.
         */
        fun replaceFragment(frag:Fragment,stack:Boolean=true,remove:Boolean=false){
            val f = App.fm.findFragmentById(R.id.container);
            if(f!=null) {
                if (frag::class.java.simpleName == f!!::class.java.simpleName && frag::class.java.simpleName != CatFragment::class.java.simpleName) {
                    Log.w("SAME","FRAG")
                    App.removeFragment()
                }else{
                    Log.w("NOT","SAME")
                }
            }
            var ft = App.fm.beginTransaction()
            if (remove) {
                // The non-null assertion throws when remove is true and the container is empty.
                ft = ft.remove(App.fm.findFragmentById(R.id.container)!!)
            }
            ft = ft.replace(R.id.container,frag);
            if (stack) {
                ft = ft.addToBackStack("")
            }
            ft.commit();
        }
        /**
         * Unlike replaceFragment, this adds frag on top of the container's current content. The
         * old fragment stays attached underneath.
         */
        fun addFragment(frag:Fragment,stack:Boolean=true){
            var ft = fm.beginTransaction()
            if (stack) {
                ft = ft.addToBackStack("")
            }
            ft.add(R.id.container,frag).commit();
        }
        val PREF_UNIQUE_ID = "DEVICE_UNIQUE_ID"
        /**
         * This throws when the container is empty. popBackStack is asynchronous, so the back stack
         * changes only after this call returns.
         */
        fun removeFragment(){
            val ft = fm.beginTransaction();
            ft.remove(fm.findFragmentById(R.id.container)!!).commit();
            fm.popBackStack();
        }
        /**
         * Only the "pin" key is dropped, so the stored user survives and PINActivity can ask for a
         * new PIN.
         */
        fun resetPIN(){
            sp = context.getSharedPreferences("auth_user",0);
            ed = sp.edit();
            ed.remove("pin");
            ed.commit();
            context.startActivity(context.intentFor<PINActivity>())
        }
        /**
         * This clears every key in the "auth_user" file, including the user and the PIN, before
         * AuthActivity opens.
         */
        fun logout(){
            sp = context.getSharedPreferences("auth_user",0);
            ed = sp.edit();
            ed.clear().commit();
            context.startActivity(Intent(context,AuthActivity::class.java));
        }
        /**
         * The raw string is saved before parsing. If parsing fails, the string stays stored and no
         * broadcast is sent. A balance of 150 is sent as "150.0".
         */
        fun setUser(user:String){
            sp = context.getSharedPreferences("auth_user",0);
            ed = sp.edit();
            ed.putString("auth_user",user).commit();
            try {
                val u = Gson().fromJson(user, User::class.java);
                val intent = Intent("balance_updates")
                intent.putExtra("balance", u.balance.toDouble().toString())
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }catch (e:Exception){
                e.printStackTrace();
            }
        }
        /**
         * Returns true only when the key exists and holds a non-empty string.
         */
        fun check():Boolean{
            sp = context.getSharedPreferences("auth_user",0);
            if(!sp.contains("auth_user"))return false;
            return sp.getString("auth_user","")!!.length > 0;
        }
        fun user():User?{
            if(check()){
                sp = context.getSharedPreferences("auth_user",0);
                return Gson().fromJson(sp.getString("auth_user",""),User::class.java);
            }else return null;
        }
        /**
         * func runs after the dialog is shown, and any exception from it or from building the
         * dialog is swallowed. If construction fails, the previous sad is returned. If sad was
         * never set, reading the lateinit field throws.
         */
        fun showProgress(title:String="Please wait..",
                         msg:String="we are processing...",func: () -> Unit):SweetAlertDialog{
            try {
                sad = SweetAlertDialog(context,SweetAlertDialog.PROGRESS_TYPE)
                sad = sad.setTitleText(title).setContentText(msg)
                sad.setCanceledOnTouchOutside(false);
                sad.show()
                func();
            }catch (e:Exception){

            }
            return sad;
        }
        /**
         * With cancel and confirm both set, the buttons read "Cancel" and "Proceed". With only
         * cancel, the button reads "Ok", and func can never run. With only confirm, it reads
         * "Dismiss". func runs after the dialog is dismissed.
         */
        fun showConfirmation(title:String="Are you sure?",
                             msg:String="",type:Int= SweetAlertDialog.NORMAL_TYPE,cancel:Boolean=false,confirm:Boolean=true,func:()->Unit){
            sad = SweetAlertDialog(context,type)
            sad = sad.setContentText(msg).setTitleText(title)
            if(cancel){
                Log.w("SAD","1");
                sad = sad.setCancelButton(if(confirm)"Cancel" else "Ok"){ sDialog->
                    sDialog.dismissWithAnimation()
                }
            }

            if(confirm){
                Log.w("SAD","3");
                sad=sad.setConfirmButton(if(cancel)"Proceed" else "Dismiss"){ sDialog->
                    sDialog.dismiss()
                    func()
                }
            }
            sad.setCanceledOnTouchOutside(false);
            sad.show()
        }

        /**
         * Visibility is checked on the shared App.sad, not on the sad parameter.
         */
        fun hideSwal(anim:Boolean=false,sad: SweetAlertDialog=this.sad) {
            if(App.sad.isShowing) {
                if (anim) {
                    sad.dismissWithAnimation()
                } else {
                    sad.dismiss()
                }
            }
        }

        /**
         * Returns the device id stored in preferences, saving ANDROID_ID there on first use.
         */
        @Synchronized private fun getUUID(context:Context):String? {
                val sharedPrefs = context.getSharedPreferences(
                        PREF_UNIQUE_ID, Context.MODE_PRIVATE
                )
                var id = sharedPrefs.getString(PREF_UNIQUE_ID, null)
                // On first use, ANDROID_ID is copied into preferences, and later calls return that
                // saved value.
                if (id == null) {
                    id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    val prefsEditor = sharedPrefs.edit()
                    prefsEditor.putString(PREF_UNIQUE_ID, id);
                    prefsEditor.apply()
                }
                return id
        }
        /**
         * Pairs n[i] with p[i], so p must be at least as long as n. For duplicate names, the later
         * value wins. An empty n yields only "uuid", which is written last and overwrites any
         * "uuid" in n. A null id is stored as "null".
         */
        fun toHashMap(n:ArrayList<String>,p:ArrayList<String>):HashMap<String,String>{
            val hashMap= HashMap<String,String>();
            (0..(n.size-1)).forEach {
                hashMap.put(n[it],p[it])
            }
            hashMap.put("uuid", getUUID(context).toString());
            Log.w("POSTPARAM",hashMap.keys.toString());
            return hashMap;
        }

        /**
         * Matching is exact, so "pending" or any unknown status falls back to NORMAL_TYPE.
         */
        fun getAlertType(status: String): Int {
            var t = SweetAlertDialog.NORMAL_TYPE;
            if(status == "SUCCESS")t = SweetAlertDialog.SUCCESS_TYPE;
            if(status == "PENDING")t = SweetAlertDialog.WARNING_TYPE;
            if(status == "FAILURE")t = SweetAlertDialog.ERROR_TYPE;
            return t;
        }
    }
    override fun onCreate() {
        super.onCreate()
        // context is set before the libraries start, so the companion helpers work before any
        // activity calls setContextObj.
        context = applicationContext
        AndroidNetworking.initialize(applicationContext)
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(CalligraphyInterceptor(
                                CalligraphyConfig.Builder()
                                        .setFontAttrId(R.attr.fontPath)
                                        .build()
                        ))
                        .build()
        )
        Printooth.init(this)
        SunmiPrintHelper().initSunmiPrinterService(this);
    }
}
