/*
 * Shows one purchase in a dialog and turns it into printed receipts or shareable card images.
 * newInstance packs the purchase fields into arguments, onCreate unpacks them, and onViewCreated
 * wires the buttons: three print buttons go to printOne, printTwo or printThree, each through a
 * different printer library, and the share button renders one card image per detail entry or sends
 * text. When no printer is connected, a device picker is started, and onActivityResult connects
 * and prints according to the request code. Every print and share path loops over the same detail
 * array, and the print paths read the icon views' bitmaps.
 */
package com.galrelix.cards

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.textparser.PrinterTextParserImg
import com.google.android.material.textfield.TextInputEditText
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.dashboard.CatFragment
import com.galrelix.lite.utils.BluetoothUtil
import com.galrelix.lite.utils.ESCUtil
import com.galrelix.lite.utils.SunmiPrintHelper
import com.galrelix.printer.BluetoothPrinter
import com.galrelix.printer.DeviceListActivity
import com.galrelix.printer.PrinterUtil
import com.mazenrashed.printooth.Printooth
import com.mazenrashed.printooth.data.printable.ImagePrintable
import com.mazenrashed.printooth.data.printable.Printable
import com.mazenrashed.printooth.data.printable.TextPrintable
import com.mazenrashed.printooth.data.printer.DefaultPrinter
import com.mazenrashed.printooth.utilities.PrintingCallback

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

/**
 * Create it through newInstance: json and detail are lateinit and only set from arguments in
 * onCreate, so a fragment without arguments fails as soon as onViewCreated reads detail.
 */
class CardDetailFragment : DialogFragment() {
    /**
     * Top-level purchase object; its info, color, date, time and pin keys are read when printing,
     * sharing and drawing the card.
     */
    lateinit var json: JSONObject
    /**
     * One JSON object per purchased card; every print path emits one receipt block per entry and
     * reads username and password from it.
     */
    lateinit var detail: JSONArray
    lateinit var adaper: DetailAdapter
    /**
     * Content URIs of the rendered card JPEGs; created on the first share tap only, so later taps
     * reuse the same list instead of rendering again.
     */
    lateinit var bitmaps: ArrayList<Uri>
    /**
     * Drawing-cache snapshot of the small icon, overwritten by each print method before printing.
     */
    lateinit var bitmap: Bitmap
    lateinit var helper: SunmiPrintHelper
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult reports its outcome
     * whatever the result code.
     */
    private val REQUEST_ENABLE_BT = 1
    var name: String = ""
    var rate: String = ""
    /**
     * The value "1" selects the username/password layout in printThree, makePrintText and
     * showCardDialog, while printOne and printTwo choose by whether the entry has a password.
     */
    var type: String = ""
    var icon: String = ""
    var desc: String = ""
    var pin: String = ""
    var user: String = ""
    var date: String = ""
    var time: String = ""
    /**
     * The connection request codes differ from each other and from REQUEST_ENABLE_BT, so
     * onActivityResult can tell which library should print after the device picker returns.
     */
    val BT_CONNECTTION_REQUEST = 1234
    val BT_CONNECTTION_REQUEST_ALT = 12345
    private val BT_CONNECTTION_REQUEST_PRINTOOTH = 12346
    /**
     * Reset by printOne and only written to the log.
     */
    var print = arrayListOf<String>()
    /**
     * Rebuilt from scratch by makePrintText before each text share.
     */
    var share_text = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every string key falls back to an empty string, but json and detail are parsed at once
        // and must hold valid JSON object and array text, or a JSONException is thrown here.
        arguments?.let {
            detail = JSONArray(it.getString("detail"))
            json = JSONObject(it.getString("json"))
            name = it.getString("name", "")
            rate = it.getString("rate", "")
            type = it.getString("type", "")
            icon = it.getString("icon", "")
            desc = it.getString("desc", "")
            pin = it.getString("pin", "")
            user = it.getString("user", "")
            date = it.getString("date", "")
            time = it.getString("time", "")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // No title bar and a transparent background.
        val dialog = super.onCreateDialog(savedInstanceState)
        // Requested here, before the dialog's content view is set, because window features cannot
        // be requested after content exists.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Tapping outside the dialog dismisses it, just like the about_ok button.
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_card_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.about_ok).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                dismiss()
            }

        })
        // Loads the purchase icon scaled to 150 by 150 pixels with a placeholder until it arrives;
        // the print methods later read this view's drawable.
        Glide.with(this)
            .load("http://voucherly.example/uploads/card/${icon}")
            .apply(RequestOptions()
                .placeholder(R.drawable.placeholder)
                .override(150,150))
            .into(requireView().findViewById<CircleImageView>(R.id.purchase_icon))
        // Drawing cache is enabled on both icon views because each print method takes
        // getDrawingCache() of them to get a bitmap.
        requireView().findViewById<CircleImageView>(R.id.purchase_icon).setDrawingCacheEnabled(true)
        requireView().findViewById<CircleImageView>(R.id.purchase_icon_small).setDrawingCacheEnabled(true)
        // Drops any Printooth printer left from before, so print3 finds a paired printer only if
        // one is paired after this point.
        if(Printooth.hasPairedPrinter()) Printooth.removeCurrentPrinter()
        helper = SunmiPrintHelper()
        // Asks the system to turn Bluetooth on when the hardware exists but is off; the answer
        // arrives in onActivityResult under REQUEST_ENABLE_BT.
        if (PrinterUtil.isSupportingBluetoth()) {
            if (!PrinterUtil.isBluetoothEnabled()) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            Toast.makeText(context, "This device doesn't support any Bluetooth hardware!", Toast.LENGTH_SHORT).show();
        }
        requireView().findViewById<AppCompatButton>(R.id.about_print).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // PrinterUtil path: with no initialized printer, the device picker runs and
                // onActivityResult connects and calls printOne; with a connected printer, it
                // prints at once and returns to the dashboard.
                if (!PrinterUtil.initialized || PrinterUtil.printer == null) {
                    startActivityForResult(
                        Intent(context, DeviceListActivity::class.java),
                        BT_CONNECTTION_REQUEST
                    )
                } else if (PrinterUtil.printer.isConnected) {
                    try {
                        printOne()
                        gotoDashboard()
                    } catch (e: Exception) {
                        // Any exception while printing, including a ClassCastException when the
                        // icon drawable is not a BitmapDrawable, closes the printer and reopens
                        // the picker.
                        Log.w("END", "END")
                        PrinterUtil.printer.finish()
                        startActivityForResult(
                            Intent(
                                context,
                                DeviceListActivity::class.java
                            ), BT_CONNECTTION_REQUEST
                        )
                    }
                } else {
                    startActivityForResult(
                        Intent(context, DeviceListActivity::class.java),
                        BT_CONNECTTION_REQUEST
                    )
                }
            }
        })

        requireView().findViewById<AppCompatButton>(R.id.about_print_alt).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Routed like about_print but with its own request code, so that after the picker
                // onActivityResult prints through printTwo.
                if (!PrinterUtil.initialized || PrinterUtil.printer == null) {
                    startActivityForResult(Intent(context, DeviceListActivity::class.java), BT_CONNECTTION_REQUEST_ALT)
                } else if (PrinterUtil.printer.isConnected()) {
                    try {
                        // The PrinterUtil session is finished first, and a BluetoothConnection is
                        // built for the same device, so printTwo sends its data through the
                        // EscPosPrinter library instead.
                        PrinterUtil.printer.finish()
                        var conn = BluetoothConnection(PrinterUtil.printer.getDevice())
                        printTwo(conn)
                        gotoDashboard()
                    } catch (e: Exception) {
                        Log.w("END", "END")
                        PrinterUtil.printer.finish()
                        startActivityForResult(Intent(context, DeviceListActivity::class.java), BT_CONNECTTION_REQUEST_ALT)
                    }
                } else {
                    startActivityForResult(Intent(context, DeviceListActivity::class.java), BT_CONNECTTION_REQUEST_ALT)
                }
            }

        })

        requireView().findViewById<AppCompatButton>(R.id.about_print_3).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Sunmi path: with Bluetooth off it only asks to enable it, and the user must tap
                // again; otherwise it initializes the printer service and prints synchronously
                // before leaving.
                if (!PrinterUtil.isBluetoothEnabled()) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    initSunmiPrinter()
                    printThree()
                    gotoDashboard()
                }
            }
        })
        // DetailAdapter receives the detail array plus the card name, type, rate and icon.
        val list = requireView().findViewById<RecyclerView>(R.id.detail_rv)
        list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adaper = DetailAdapter(detail, name, type, rate, icon)
        requireView().findViewById<RecyclerView>(R.id.detail_rv).adapter = adaper
        requireView().findViewById<AppCompatButton>(R.id.about_share).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                // Cards are rendered on the first tap only; showCardDialog reuses one card_design
                // view, fills it for entry i and saves a JPEG, so two entries give card_0.jpg and
                // card_1.jpg.
                if(!this@CardDetailFragment::bitmaps.isInitialized){
                    bitmaps = arrayListOf<Uri>()
                    for(i in 0..detail.length()-1){
                        showCardDialog(json, i)
                    }
                }
                // shareTo chooses between sending these images and sending text.
                shareTo()
            }
        })
    }

    /**
     * Called only after a print that ran synchronously inside a click handler; prints started from
     * onActivityResult stay on this dialog.
     */
    fun gotoDashboard() {
        App.replaceFragment(CatFragment(), true, true)
    }

    /**
     * The init command is chosen by BluetoothUtil.isBlueToothPrinter as it stood before this call,
     * because the flag is only updated at the end from connectBlueTooth's result.
     */
    fun initSunmiPrinter() {
        helper.initSunmiPrinterService(context)
        if (BluetoothUtil.isBlueToothPrinter) {
            BluetoothUtil.sendData(ESCUtil.init_printer())
        } else {
            helper.initPrinter()
        }
        val printerName = BluetoothUtil.connectBlueTooth(context)
        BluetoothUtil.isBlueToothPrinter = printerName
    }

    /**
     * Sends one text run with its full style every time, switching bold and underline explicitly
     * on or off, so no style carries over from the previous run.
     */
    private fun printBySunmiBluTooth(
        content: String,
        size: Float,
        isBold: Boolean,
        isUnderLine: Boolean,
        alignment: Byte
    ) {
        val codePage: Byte = 0xFF.toByte()
        try {
            if (isBold) {
                BluetoothUtil.sendData(ESCUtil.boldOn())
            } else {
                BluetoothUtil.sendData(ESCUtil.boldOff())
            }
            if (isUnderLine) {
                BluetoothUtil.sendData(ESCUtil.underlineWithOneDotWidthOn())
            } else {
                BluetoothUtil.sendData(ESCUtil.underlineOff())
            }
            BluetoothUtil.sendData(ESCUtil.setAlign(alignment))
            BluetoothUtil.sendData(ESCUtil.singleByteOff())
            BluetoothUtil.sendData(ESCUtil.setCodeSystem(codePage))
            // Kotlin's toByteArray encodes the text as UTF-8.
            BluetoothUtil.sendData(content.toByteArray())
        } catch (e: IOException) {
            // I/O errors are printed, and the caller goes on sending the rest of the receipt.
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Enable-Bluetooth results are reported whether accepted or refused; every other request
        // code acts only on RESULT_OK, so cancelling the device picker does nothing.
        if (resultCode == Activity.RESULT_OK || requestCode == REQUEST_ENABLE_BT) {
            if (requestCode == REQUEST_ENABLE_BT) {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(context, "Bluetooth enabled!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                        context,
                        "Bluetooth isn't enabled!",
                        Toast.LENGTH_SHORT
                    ).show();
                }
            } else if (BT_CONNECTTION_REQUEST == requestCode) {
                // Connects the printer chosen in the picker and calls printOne once connected; a
                // failed connection only shows a toast.
                PrinterUtil.printer
                    .connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
                        override fun onConnected() {
                            printOne()
                        }

                        override fun onFailed() {
                            PrinterUtil.showToast(context, "Printer connection failed")
                        }
                    })
            } else if (BT_CONNECTTION_REQUEST_ALT == requestCode) {
                // After connecting, the PrinterUtil session is finished and the device is handed
                // to the EscPosPrinter library, as the about_print_alt button does.
                PrinterUtil.printer
                    .connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
                        override fun onConnected() {
                            PrinterUtil.printer.finish()
                            var conn = BluetoothConnection(PrinterUtil.printer.getDevice())
                            printTwo(conn)
                        }

                        override fun onFailed() {
                            PrinterUtil.showToast(context, "Printer connection failed")
                        }
                    })
            } else if (BT_CONNECTTION_REQUEST_PRINTOOTH == requestCode) print3()
        }
    }

    /**
     * Builds the whole receipt as a list of Printooth printables and sends it in one print call;
     * progress and errors come back through the callback as toasts.
     */
    fun print3() {
        Printooth.printer().setPrintingCallback(object : PrintingCallback {
            override fun connectingWithPrinter() {
                Toast.makeText(
                    requireContext(),
                    "Connecting with printer",
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun printingOrderSentSuccessfully() {
                Toast.makeText(
                    requireContext(),
                    "Order sent to printer",
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun connectionFailed(error: String) {
                Toast.makeText(requireContext(), "Failed to connect printer", Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onError(error: String) {
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
            }

            override fun onMessage(message: String) {
                Toast.makeText(requireContext(), "Message: $message", Toast.LENGTH_SHORT).show()
            }
        })

        // setPrinter is called only when a paired printer exists; with none, it is skipped.
        var binder = Printooth.getPairedPrinter()
        if (binder != null) {
            Printooth.setPrinter(binder.name, binder.address)
        }

        val list = arrayListOf<Printable>()
        // The loaded icon bitmap is copied into the small icon view, whose drawing cache becomes
        // the printed image; the cast needs the large icon to hold a BitmapDrawable.
        val profileImg =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon).drawable as BitmapDrawable
        requireView().findViewById<CircleImageView>(R.id.purchase_icon_small)
            .setImageBitmap(profileImg.bitmap)
        bitmap =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon).getDrawingCache()
        bitmap =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon_small)
                .getDrawingCache()
        list.add(
            ImagePrintable.Builder(bitmap)
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setNewLinesAfter(1)
            .build())
        list.add(TextPrintable.Builder()
            .setText("${name}\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
            .setFontSize(DefaultPrinter.FONT_SIZE_LARGE)
            .build())
        list.add(TextPrintable.Builder()
            .setText("-Purchase Details-\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("Date: ${date}\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("Time: ${time}\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("Merchant: ${user}\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("")
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        // One block per detail entry: a non-null, non-empty password gives username and password
        // lines, and anything else prints the username centered as a card number.
        for(i in 0..detail.length()-1){
            var obj = detail.optJSONObject(i)
            list.add(TextPrintable.Builder()
                .setText("Token ID: ${obj.optString("")}\n")
                .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
                .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
                .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
                .build())
            if(!obj.isNull("password") && obj.optString("password", "")!=""){
                list.add(TextPrintable.Builder()
                    .setText("Username\n")
                    .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
                    .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
                    .build())
                list.add(TextPrintable.Builder()
                    .setText("${obj.optString("username")}\n")
                    .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
                    .setFontSize(DefaultPrinter.FONT_SIZE_LARGE)
                    .build())
                list.add(TextPrintable.Builder()
                    .setText("Password\n")
                    .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
                    .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
                    .build())
                list.add(TextPrintable.Builder()
                    .setText("${obj.optString("password")}\n")
                    .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
                    .setFontSize(DefaultPrinter.FONT_SIZE_LARGE)
                    .build())
            } else{
                list.add(TextPrintable.Builder()
                    .setText("Card Number\n")
                    .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
                    .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
                    .build())
                list.add(TextPrintable.Builder()
                    .setText("${obj.optString("username")}\n")
                    .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
                    .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
                    .setFontSize(DefaultPrinter.FONT_SIZE_LARGE)
                    .build())
            }
        }
        list.add(TextPrintable.Builder()
            .setText("")
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("Recharge Information\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("${json.optString("info")}\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("")
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("${desc}\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_LEFT)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("")
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        list.add(TextPrintable.Builder()
            .setText("Thank You For Your Sale\n")
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_NORMAL)
            .setFontSize(DefaultPrinter.FONT_SIZE_NORMAL)
            .build())
        // The final printable adds four new lines after the receipt.
        list.add(TextPrintable.Builder()
            .setText("")
            .setAlignment(DefaultPrinter.ALIGNMENT_CENTER)
            .setEmphasizedMode(DefaultPrinter.EMPHASIZED_MODE_BOLD)
            .setFontSize(DefaultPrinter.FONT_SIZE_LARGE)
            .setNewLinesAfter(4)
            .build())

        Printooth.printer().print(list)
    }

    /**
     * Writes commands through BluetoothUtil: the icon, header and card lines are repeated for each
     * detail entry, and one shared footer follows, ending with the ESCUtil gogogo and cutter
     * commands.
     */
    fun printThree() {
        val profileImg =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon).drawable as BitmapDrawable
        requireView().findViewById<CircleImageView>(R.id.purchase_icon_small).setImageBitmap(profileImg.bitmap)
        bitmap =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon).getDrawingCache()
        bitmap =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon_small)
                .getDrawingCache()
        // Unlike printOne and printTwo, the credentials layout here depends on type == "1", not on
        // the entry's password.
        for(i in 0..detail.length()-1){
            BluetoothUtil.sendData(ESCUtil.alignCenter())
            BluetoothUtil.sendData(ESCUtil.printBitmap(bitmap))
            BluetoothUtil.sendData(ByteArray(0))
            BluetoothUtil.sendData(ByteArray(0))
            printBySunmiBluTooth(name + "\n", 24f, true, false, 1.toByte())
            BluetoothUtil.sendData(ESCUtil.nextLine(1))
            printBySunmiBluTooth("-Purchase Deails-\n", 24f, false, true, 0.toByte())
            printBySunmiBluTooth("Date : ${date}\n", 24f, false, false, 0.toByte())
            printBySunmiBluTooth("Time : ${time}\n", 24f, false, false, 0.toByte())
            printBySunmiBluTooth("Merchant Name : ${user}\n", 24f, false, false, 0.toByte())
            BluetoothUtil.sendData(ESCUtil.nextLine(1))
            if (type == "1") {
                printBySunmiBluTooth("op code : ${pin}\n", 24f, true, false, 0.toByte())
                printBySunmiBluTooth(
                    "username: ${detail.optJSONObject(i).optString("username")}\n", 24f, true, false, 0.toByte()
                )
                printBySunmiBluTooth(
                    "password: ${detail.optJSONObject(i).optString("password")}\n", 24f, true, false, 0.toByte()
                )
            } else {
                printBySunmiBluTooth(
                    "Card Number\n",
                    24f,
                    true,
                    false,
                    1.toByte()
                )
                BluetoothUtil.sendData(ByteArray(0))
                BluetoothUtil.sendData(ByteArray(0))
                // Grouped by getStructuredCard, so 1234567890123456 prints as "1234 5678 9012 3456
                // " with a trailing space.
                printBySunmiBluTooth(
                    "${getStructuredCard(detail.optJSONObject(i).optString("username"))}\n",
                    30f,
                    true,
                    false,
                    1.toByte()
                )
                BluetoothUtil.sendData(ByteArray(0))
            }
        }
        // The footer goes out once after all entries, not once per entry.
        BluetoothUtil.sendData(ESCUtil.nextLine(2))
        printBySunmiBluTooth("Recharge Information\n", 24f, false, false, 0.toByte())
        BluetoothUtil.sendData(ESCUtil.nextLine(1))
        printBySunmiBluTooth("${desc}\n", 24f, false, false, 0.toByte())
        BluetoothUtil.sendData(ESCUtil.nextLine(2))
        printBySunmiBluTooth("Thank You For Your Sale\n", 24f, false, false, 1.toByte())
        printBySunmiBluTooth("", 28f, true, false, 1.toByte())
        BluetoothUtil.sendData(ESCUtil.nextLine(6))
        BluetoothUtil.sendData(ESCUtil.gogogo())
        BluetoothUtil.sendData(ESCUtil.cutter())
    }

    /**
     * Builds one formatted-text receipt per entry in the EscPosPrinter tag syntax ([C] center, [L]
     * left, <img>, <font size='big'>, <b>) and prints and cuts each receipt separately.
     */
    fun printTwo(conn: BluetoothConnection) {
        // In EscPosPrinter's constructor these are the printer DPI, the paper width in millimetres
        // and the characters per line.
        val printer = EscPosPrinter(conn, 150, 28f, 32)
        val profileImg =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon).drawable as BitmapDrawable
        requireView().findViewById<CircleImageView>(R.id.purchase_icon_small).setImageBitmap(profileImg.bitmap)
        bitmap =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon).getDrawingCache()
        bitmap =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon_small)
                .getDrawingCache()
        for(i in 0..detail.length()-1){
            // The icon is embedded as a hexadecimal image string computed for this printer's
            // settings, and it is recomputed on every loop pass.
            var t = "[C]<img>" +
                    PrinterTextParserImg.bitmapToHexadecimalString(
                        printer,
                        bitmap
                    ) + "</img>\n" +
                    "[C]<font size='big'>${name}</font>\n" +
                    "" +
                    "[C]-Purchase Details-\n" +
                    "" +
                    "[L]Date: ${date}\n" +
                    "[L]Time: ${time}\n" +
                    "[L]Merchant: ${user}\n" +
                    "[L]Token ID: ${detail.optJSONObject(i).optString("")}\n" +
                    ""
            // A non-empty, non-null password selects the op code and credential lines; otherwise
            // the username prints as a card number grouped by getStructuredCard2.
            if(detail.optJSONObject(i).optString("password", "")!="" && !detail.optJSONObject(i).isNull("password")){
                t += "[L]op code : ${pin}\n" +
                        "[L]username: <b>${detail.optJSONObject(i).optString("username")}</b>\n" +
                        "" +
                        "[L]password: <b>${detail.optJSONObject(i).optString("password")}</b>\n" +
                        ""
            } else{
                t += "[C]Card Number\n" +
                        "--------------------------------\n" +
                        "[C]<font size='big'>${getStructuredCard2(detail.optJSONObject(i).optString("username"))}</font>\n" +
                        ""
            }
            t += "[C]Recharge Information\n" +
                    "--------------------------------\n" +
                    "" +
                    "${json.optString("info")}\n" +
                    "" +
                    "" +
                    "${desc}\n" +
                    "" +
                    "[C]Thank You For Your Sale\n" +
                    "[C]Voucherly\n"
            // In EscPosPrinter, the second argument is the paper feed in millimetres before the
            // cut.
            printer.printFormattedTextAndCut(
                t,
                10
            )
        }
    }

    /**
     * Prints one complete receipt per entry through PrinterUtil's printer object; the first failed
     * reset returns from the whole method, so later entries are not printed.
     */
    fun printOne() {
        val profileImg =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon).drawable as BitmapDrawable
        requireView().findViewById<CircleImageView>(R.id.purchase_icon_small).setImageBitmap(profileImg.bitmap)
        bitmap =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon).getDrawingCache()
        bitmap =
            requireView().findViewById<CircleImageView>(R.id.purchase_icon_small)
                .getDrawingCache()
        print = ArrayList<String>()
        for(i in 0..detail.length()-1) {
            // The printer is fetched for each entry; when it is null, that entry is skipped with
            // no message.
            var obj = PrinterUtil.getPrinter()
            if (obj != null) {
                // ESC @ resets the printer; -1 sends the user back to the device list
                var x = obj.printByteData(byteArrayOf(27, 64))
                if (x == -1) {
                    Log.w("NEW", "NEWNEW")
                    startActivityForResult(
                        Intent(
                            context,
                            DeviceListActivity::class.java
                        ), BT_CONNECTTION_REQUEST
                    )
                    return
                }
                // Sends the PrinterUtil.FONT_UTF8 bytes before any text of this receipt.
                obj.printByteData(PrinterUtil.FONT_UTF8)

                obj.addNewLine()
                obj.addNewLine()
                // alignment codes: 100 centered, 102 left
                obj.setAlign(100)
                // Prints profileImg.bitmap directly; the drawing-cache copy stored in bitmap is
                // not used by this path.
                obj.printImage(profileImg.bitmap)
                obj.addNewLine()
                obj.setBold(true)
                obj.printText(name)
                obj.setBold(false)
                obj.addNewLine()
                obj.printText("-Purchase Details-")
                obj.addNewLine()
                obj.setAlign(102)
                obj.printText("Date : ${date}")
                obj.addNewLine()
                obj.printText("Time : ${time}")
                obj.addNewLine()
                obj.printText("Merchant Name : ${user}")
                obj.addNewLine()
                obj.printText("Token ID : ${detail.optJSONObject(i).optString("")}")
                obj.addNewLine()
                obj.setAlign(100)
                obj.printText("----------------")
                obj.addNewLine()
                // Credentials need a non-empty, non-null password; entries without one print the
                // username as a grouped card number between star rules.
                if (detail.optJSONObject(i)
                        .optString("password", "") != "" && !detail.optJSONObject(i).isNull("password")
                ) {
                    obj.setAlign(102)
                    obj.printText("op code : ${pin}")
                    obj.addNewLine()
                    obj.printText("username: ")
                    // Bold and medium-bold stay on for the value, and setNormal clears them before
                    // the next label.
                    obj.setBold(true)
                    obj.setMediumBold()
                    obj.printText(detail.optJSONObject(i).optString("username", ""))
                    obj.addNewLine()
                    obj.setNormal()
                    obj.printText("password: ")
                    obj.setMediumBold()
                    obj.setBold(true)
                    obj.printText(detail.optJSONObject(i).optString("password", ""))
                    obj.setBold(false)
                    obj.addNewLine()
                    obj.setNormal()
                } else {
                    obj.setAlign(100)
                    obj.printText("Card Number")
                    obj.addNewLine()
                    obj.printText("***************")
                    obj.addNewLine()
                    obj.setAlign(100)
                    obj.setMediumBold()
                    // getStructuredCard2 groups by length; for example, a 12-character number
                    // prints as 1234 5678 9012.
                    obj.printText(getStructuredCard2(detail.optJSONObject(i).optString("username", "")))
                    obj.addNewLine()
                    obj.setNormal()
                    obj.setAlign(100)
                    obj.printText("***************")
                    obj.addNewLine()
                }
                // The footer sits inside the loop, so each entry gets its own full receipt.
                obj.setAlign(102)
                obj.printText("Recharge Information")
                obj.addNewLine()
                obj.printText("----------------")
                obj.addNewLine()
                obj.printText("${json.optString("info")}")
                obj.addNewLine()
                obj.printText("----------------")
                obj.addNewLine()
                obj.printText("${desc}")
                obj.addNewLine()
                obj.printText("----------------")
                obj.addNewLine()
                obj.printText("Thank You For Your Sale")
                obj.addNewLine()
                obj.setAlign(100)
                obj.printText("")
                obj.addNewLine()
                obj.addNewLine()
                obj.addNewLine()
            }
        }
        Log.w("DATA", print.toString())
    }

    /**
     * Appends one text block per entry to share_text, repeating name, date, time and merchant in
     * each block before that entry's card data.
     */
    fun makePrintText(){
        share_text = ""
        for(i in 0..detail.length()-1) {
            share_text += name + "\n";
            share_text += "\n-Purchase Details-";
            share_text += "\nDate : ${date}";
            share_text += "\nTime : ${time}";
            share_text += "\nMerchant Name : ${user}";
            share_text += "\nToken ID : ${detail.optJSONObject(i).optString("")}"
            // Here too type "1" picks the credentials layout; other types show the username
            // grouped by PrinterUtil.getStructuredCard.
            if(type=="1"){
                share_text += "\n\nop code : ${pin}"
                share_text += "\nusername: ${detail.optJSONObject(i).optString("username")}"
                share_text += "\npassword: ${detail.optJSONObject(i).optString("password")}"
            } else{
                share_text += "\n\nCard Number"
                share_text += ""
                share_text += "\n" + PrinterUtil.getStructuredCard(detail.optJSONObject(i).optString("username")) + ""
            }
            share_text += "\n\nRecharge Information"
            share_text += ""
            share_text += "\n${desc}"
            share_text += ""
            share_text += "\nThank You For Your Sale"
            share_text += ""
        }
        Log.w("DATA", print.toString())
    }

    /**
     * The QR side is the smaller screen dimension, so a 1080 by 2340 display gives a 1080-pixel
     * code; returns null without an activity or when encoding throws.
     */
    fun makeQR(text: String): Bitmap? {
        val windowManager = activity?.windowManager
        var bitmap: Bitmap? = null
        if (windowManager != null) {
            val display: Display = windowManager.defaultDisplay
            val point = Point()
            display.getSize(point)
            var width: Int = point.x
            val height: Int = point.y
            if (width >= height) {
                width = height
            }
            Log.w("DIMEN", width.toString())
            val qrgEncoder =
                QRGEncoder(text, null, QRGContents.Type.TEXT, width)
            try {
                bitmap = qrgEncoder.bitmap
            } catch (e: java.lang.Exception) {
                Log.v("QREXC", e.toString())
            }
        } else {
            Log.w("", "manager null")
        }
        return bitmap
    }

    /**
     * Splits the text into space-separated groups chosen by its length; each table for lengths 10
     * to 20 sums to that length, so 123456789012345 (15) becomes "123 4567 8 9012 345".
     */
    fun getStructuredCard2(str: String): String {
        var str1 = str;
        var ints = ArrayList<Int>();
        when (str1.length) {
            10 -> {
                ints.addAll(arrayOf(5, 5));
            }
            11 -> {
                ints.addAll(arrayOf(4, 3, 4));
            }
            12 -> {
                ints.addAll(arrayOf(4, 4, 4));
            }
            13 -> {
                ints.addAll(arrayOf(5, 3, 5));
            }
            14 -> {
                ints.addAll(arrayOf(3, 4, 4, 3));
            }
            15 -> {
                ints.addAll(arrayOf(3, 4, 1, 4, 3));
            }
            16 -> {
                ints.addAll(arrayOf(4, 4, 4, 4));
            }
            17 -> {
                ints.addAll(arrayOf(4, 4, 1, 4, 4));
            }
            18 -> {
                ints.addAll(arrayOf(5, 4, 4, 5));
            }
            19 -> {
                ints.addAll(arrayOf(5, 4, 1, 4, 5));
            }
            20 -> {
                ints.addAll(arrayOf(5, 5, 5, 5));
            }
        }
        var strs = ArrayList<String>();
        for(i in ints){
            // Each step prints the text still left to standard output.
            System.out.println("" + str1);
            var s1 = str1.substring(0, i);
            strs.add(s1);
            str1 = str1.substring(i, str1.length);
            System.out.println("" + str1);
        }
        var s = strs.joinToString(separator = " ");
        // Lengths outside 10 to 20 get no groups and are returned unchanged.
        if(strs.size==0) s = str1;
        System.out.println("finals" + s)
        return s;
    }

    /**
     * Removes spaces, uppercases, and puts a space before every character, so "ab c" becomes " A B
     * C" with a leading space.
     */
    fun getSpacedText(str: String): String {
        var str = str;
        str = str.replace(" ", "");
        str = str.toUpperCase();
        var chars = str.toCharArray()
        var lines = "";
        for(i in chars){
            if(i.toString()==""){
                lines = i.toString()
            } else{
                lines += " ${i}"
            }
        }
        return lines;
    }

    /**
     * Removes spaces and adds a space after every fourth character: "1234567890" becomes "1234
     * 5678 90", a length that is a multiple of four ends with a space, and empty input gives an
     * empty string.
     */
    fun getStructuredCard(str: String): String {
        var str1 = str;
        str1 = str1.replace(" ", "");
        var ints = str1.toCharArray();
        var s1 = "";
        for(i in 1..ints.size){
            if(s1==""){
                s1 = ints[i-1].toString()
            } else{
                if(i%4==0){
                    s1 += "${ints[i-1]} "
                } else{
                    s1 += "${ints[i-1]}"
                }
            }
        }
        return s1;
    }

    /**
     * Snapshots the card_design view's drawing cache, whichever view is passed in.
     */
    fun getBitmapFromView(view: View): Bitmap {
        requireView().findViewById<View>(R.id.card_design).setDrawingCacheEnabled(true);
        return requireView().findViewById<View>(R.id.card_design).getDrawingCache()
    }

    /**
     * Offers every rendered card image to a chooser in one ACTION_SEND_MULTIPLE intent; on an
     * exception, the stack trace is printed and no chooser appears.
     */
    private fun shareCard(view: View) {
        Log.w("", bitmaps.toString())
        try {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND_MULTIPLE;
            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, bitmaps)
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sharingIntent.type = "image/*"
            context?.startActivity(Intent.createChooser(sharingIntent, "Share to"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the shared card_design layout with entry iter's data, snapshots it, saves it as
     * images/card_<iter>.jpg in the cache, and adds its FileProvider URI to bitmaps, which must
     * already be initialized.
     */
    private fun showCardDialog(card: JSONObject, iter: Int) {
        Log.w("CARD3", card.toString())
        val vByUnit: List<String> = card.optString("validity").split(" ")
        val sByUnit: List<String> = card.optString("volume").split(" ")
        val view: View? = requireView().findViewById(R.id.card_design);
        if (view != null) {
            try {
                val cardBackground = view.findViewById<CardView>(R.id.root_card)
                // A missing or unparsable color makes parseColor throw, and the background keeps
                // its previous color.
                cardBackground.setCardBackgroundColor(Color.parseColor(this.json.optString("color")))
            } catch (e: java.lang.Exception) {
            }
            try {
                val brandName = view.findViewById<TextView>(R.id.brand_name)
                brandName.text = ""
                try {
                    view.findViewById<TextView>(R.id.txt_size_value).text = card.optString("volume")
                } catch (exc: Exception){
                    view.findViewById<TextView>(R.id.txt_size_value).text = sByUnit[0].trim()
                    exc.printStackTrace()
                }
                try {
                    view.findViewById<TextView>(R.id.txt_validity_value).text = card.optString("validity")
                } catch (exc: Exception){
                    view.findViewById<TextView>(R.id.txt_validity_value).text = vByUnit[0].trim()
                    exc.printStackTrace()
                }
                // The local name shadows the field, so this.name is needed to read the purchase
                // name.
                val name = view.findViewById<TextView>(R.id.txt_brand)
                name.text = this.name
                val date = view.findViewById<TextView>(R.id.txt_date)
                date.text = json.optString("date")+" "+json.optString("time")
                val username = view.findViewById<TextView>(R.id.txt_username)
                username.text = detail.optJSONObject(iter)
                    .optString("username")
                // Type "1" shows the password and op code; other types put the card's info text in
                // the password view, and the op code view keeps its earlier text.
                if (type == "1") {
                    val password = view.findViewById<TextView>(R.id.txt_password)
                    password.text = detail.optJSONObject(iter).optString("password")
                    val opcode = view.findViewById<TextView>(R.id.txt_opcode)
                    opcode.text = "op_code: ${json.optString("pin")}"
                } else {
                    val ps = view.findViewById<TextView>(R.id.txt_password)
                    ps.text = card.optString("info")
                }
                try {
                    val ctx = context
                    if (ctx != null) {
                        // The provider named by R.string.provider must cover this cache folder for
                        // getUriForFile to succeed; any failure here is caught, and this card is
                        // left out of bitmaps.
                        val path = File(ctx.cacheDir, "images")
                        path.mkdirs()
                        // Files are named by index, so a later share run overwrites images at the
                        // same positions.
                        val imagePath = File(path, "card_" + iter + ".jpg");
                        val bitmap = getBitmapFromView(view);
                        imagePath.createNewFile();
                        val fOut = FileOutputStream(imagePath);
                        // 100 is the highest JPEG quality setting.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        val PROVIDER = resources.getString(R.string.provider)
                        val imageUri: Uri = FileProvider.getUriForFile(ctx, PROVIDER, imagePath)
                        Log.w("URRRRO", imageUri.toString())
                        bitmaps.add(imageUri)
                    }
                } catch(e: Exception){
                    e.printStackTrace()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A WhatsApp number field with fewer than ten characters, or no text, shares the card images;
     * ten or more send share_text to that number through a WhatsApp link.
     */
    fun shareTo(){
        if((requireView().findViewById<TextInputEditText>(R.id.whatsapp_number).text?.length ?: 0)<10){
            shareCard(requireView().findViewById(R.id.card_design))
        } else{
            makePrintText()
            val intent = Intent(Intent.ACTION_MAIN)
            intent.action = Intent.ACTION_VIEW
            intent.setPackage("com.whatsapp")
            // The number and the text are inserted into the link's query exactly as they stand.
            intent.data = Uri.parse("https://api.whatsapp.com/send?phone=${ (requireView().findViewById<TextInputEditText>(R.id.whatsapp_number).text)}&text=${share_text}")
            context?.let {
                if(intent.resolveActivity(it.packageManager) != null){
                    startActivity(intent)
                } else{
                    // When the WhatsApp package cannot open the link, the intent is retried after
                    // setPackage(""), and a toast appears if that finds no app either.
                    intent.setPackage("")
                    if(intent.resolveActivity(it.packageManager) != null){
                        startActivity(intent)
                    } else{
                        Toast.makeText(context, "No Whatsapp Installed in Phone", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Every value travels as a string in the argument bundle, so it survives fragment
         * recreation; json and detail must be JSON object and array text.
         */
        @JvmStatic
        fun newInstance(json: String, detail: String, name: String, rate: String, type: String, icon: String, desc: String, pin: String, user: String, date: String, time: String): CardDetailFragment{
            val fragment = CardDetailFragment()
            val args = Bundle()
            args.putString("json", json);
            args.putString("detail", detail);
            args.putString("name", name);
            args.putString("rate", rate);
            args.putString("type", type);
            args.putString("icon", icon);
            args.putString("desc", desc);
            args.putString("pin", pin);
            args.putString("user", user);
            args.putString("date", date);
            args.putString("time", time);
            fragment.arguments = args
            return fragment
        }
    }
}
