/*
 * Tests receipt printing from the card detail dialog, and the printer setup screen, against
 * Robolectric's Bluetooth shadows. Each test bonds one shadow device, routes its socket's output
 * into a Sink, reaches a card detail from the retailer's purchases and picks the device in
 * DeviceListActivity; the assertions then search the bytes the app wrote for the expected control
 * sequences and texts. bluetoothOn clears the printer statics before every test. newSocket must be
 * called whenever the app is expected to open a fresh socket, because the shadow returns the same
 * one until it is reset.
 */
package com.galrelix

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.cards.CardDetailFragment
import com.galrelix.lite.utils.BluetoothUtil
import com.galrelix.printer.DeviceListActivity
import com.galrelix.printer.MainActivity
import com.galrelix.printer.PrinterUtil
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID

@Config(qualifiers = "w360dp-h1200dp") // room for the latest purchases
class PrintTest : AppTest() {
    /**
     * The UUID the test passes to createRfcommSocketToServiceRecord when it sets up a socket's
     * output.
     */
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * A getter, so each use reads the current default adapter.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /** Keeps what the app writes to a socket (the shadow's own pipe holds 1 KB, then blocks the writer). */
    class Sink : PipedOutputStream() {
        // Both write overrides go straight to this buffer and bypass the pipe, so no reader is
        // needed and the app's writes never block.
        val bytes = ByteArrayOutputStream()
        override fun write(b: Int) = bytes.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = bytes.write(b, off, len)
        fun text() = String(bytes.toByteArray(), Charsets.ISO_8859_1)
    }

    @Before fun bluetoothOn() {
        // Granting BLUETOOTH_CONNECT lets the app use the adapter, and setEnabled makes it report
        // Bluetooth as on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // the printer classes keep their connection in statics, which outlive a test
        PrinterUtil.printer = null
        BluetoothUtil.isBlueToothPrinter = false
        // The socket field is set through reflection, by its name.
        ReflectionHelpers.setStaticField(BluetoothUtil::class.java, "socket", null)
    }

    /** A bonded printer and where its socket's bytes go. */
    fun printer(name: String = "Printer", address: String = "AA:BB:CC:DD:EE:01"): Pair<BluetoothDevice, Sink> {
        val device = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        // Exactly one device is bonded, which pickDevice relies on when it clicks the first row.
        shadowOf(adapter).setBondedDevices(setOf(device))
        return device to newSocket(device)
    }

    /** The shadow hands every caller one static socket: this makes the next one. */
    fun newSocket(device: BluetoothDevice): Sink {
        // Clearing the shadow's state makes the next createRfcommSocketToServiceRecord call return
        // a new socket, whose output is then set to a fresh Sink.
        ShadowBluetoothDevice.reset()
        return Sink().also { shadowOf(device.createRfcommSocketToServiceRecord(spp)).setOutputStream(it) }
    }

    /** Home as the retailer -> Purchases -> print button of [card]'s latest row -> its card detail. */
    fun cardDetail(card: String): CardDetailFragment {
        val home = home("retailer", "retail123")
        home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.nav_purchases, 0)
        // The list may not exist yet, so a null count counts as 0; the wait needs more than one
        // row.
        waitFor("purchases") { home.findViewById<RecyclerView>(R.id.history_rv)?.childCount ?: 0 > 1 }
        val rows = home.findViewById<RecyclerView>(R.id.history_rv)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.hist_name).text == card }
            .findViewById<View>(R.id.hist_print).performClick()
        // Waits for the fragment's view as well, since requireView is used on it right after.
        waitFor("card detail") { home.supportFragmentManager.findFragmentByTag("detail")?.view != null }
        return home.supportFragmentManager.findFragmentByTag("detail") as CardDetailFragment
    }

    /** Picks the only bonded device in the list the app opened, and hands the result back. */
    fun pickDevice(from: Activity, result: Boolean = true) {
        val list = follow(from, DeviceListActivity::class.java)
        list.findViewById<RecyclerView>(R.id.devices_list).getChildAt(0).performClick()
        // For the card detail, the list's result goes back to the activity that opened it;
        // MainActivity tests skip this with result = false.
        if (result) returnResult(list, from)
    }

    fun click(detail: CardDetailFragment, id: Int) = detail.requireView().findViewById<View>(id).performClick()

    @Test fun printPrintsTheVoucherInBold() {
        val (_, sink) = printer()
        val detail = cardDetail("VoIP Mini")
        click(detail, R.id.about_print)
        pickDevice(detail.requireActivity())
        waitFor("receipt") { "Thank You For Your Sale" in sink.text() }
        val r = sink.text()
        // Each assertion passes r as its message, so a failure prints the whole receipt.
        assertTrue(r, r.startsWith("\u001b@"))
        assertTrue(r, "\u001bE\u0001VoIP Mini\u001bE\u0000\n-Purchase Details-" in r)
        assertTrue(r, "\u001ba\u0000Date : " in r && "Merchant Name : Rami Retailer\n" in r)
        assertTrue(r, "op code : 101\nusername: \u001bE\u0001\u001bE\u0001\u001d!\u00017101000004\n" in r)
        assertTrue(r, "password: \u001bE\u0001\u001d!\u0001\u001bE\u0001pw14\u001bE\u0000\n" in r)
        assertTrue(r, "Dial *101# and enter the password\n" in r && "100 minutes worldwide\n" in r)
    }

    @Test fun unreachablePrinterIsReported() {
        val (device, sink) = printer()
        // The test closes the socket before the app gets it, so the app's connection attempt
        // fails.
        device.createRfcommSocketToServiceRecord(spp).close()
        val detail = cardDetail("VoIP Mini")
        click(detail, R.id.about_print)
        pickDevice(detail.requireActivity())
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == "Printer connection failed" }
        // Nothing reaches the sink when the connection fails.
        assertEquals(0, sink.bytes.size())
    }

    @Test fun printAltSendsTheCardNumberBig() {
        val (device, first) = printer()
        val detail = cardDetail("Operator A 5")
        click(detail, R.id.about_print_alt)
        pickDevice(detail.requireActivity())
        // printTwo closes the printer's socket and opens another: a real device gives a new one
        val end = System.currentTimeMillis() + 5000
        // Polls up to five seconds for the first connection; calling newSocket earlier would hand
        // the new sink to that first connection.
        while (PrinterUtil.printer?.isConnected != true) { check(System.currentTimeMillis() < end); Thread.sleep(10) }
        val sink = newSocket(device)
        waitFor("receipt") { "Voucherly" in sink.text() }
        val r = sink.text()
        // The first socket receives nothing: the whole receipt goes over the second.
        assertEquals(0, first.bytes.size())
        assertTrue(r, "\u001ba\u0001\u001dv0" in r)
        assertTrue(r, "\u001ba\u0001\u001d!\u0011Operator A 5\u001d!\u0000" in r)
        assertTrue(r, "\u001ba\u0001\u001d!\u0011501 4000 0000 005\u001d!\u0000" in r)
        assertTrue(r, "Dial *140*code# to recharge" in r && r.endsWith("\u001dV\u0001"))
    }

    @Test fun print3GoesToTheInnerPrinter() {
        val (_, sink) = printer("InnerPrinter", "00:11:22:33:44:55")
        val detail = cardDetail("Operator A 5")
        click(detail, R.id.about_print_3)
        // Read right after the click with no wait, so this path writes everything before the click
        // returns.
        val r = sink.text()
        // The same prefix comes before both the card name and the grouped card number.
        val style = "\u001b-\u0000\u001ba\u0001\u001c.\u001bt\u00ff"
        assertTrue(r, "\u001bE\u0001${style}Operator A 5\n" in r)
        assertTrue(r, "\u001bE\u0001${style}5014 0000 0000 05\n" in r)
        assertTrue(r, "Thank You For Your Sale\n" in r && r.endsWith("\u001bd\u0003\u001dV\u0001"))
    }

    @Test fun printerSetupAsksForBluetoothAndPrintsATestPage() {
        // Disabled first, so MainActivity asks for Bluetooth to be turned on.
        shadowOf(adapter).setEnabled(false)
        val (_, sink) = printer()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).nextStartedActivity // the device list it also opens on start
        // The second started intent is the request to turn Bluetooth on.
        val ask = shadowOf(main).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.action)
        shadowOf(adapter).setEnabled(true)
        // Turning the adapter on before delivering RESULT_OK gives the activity an enabled adapter
        // when it handles the result.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null)
        assertEquals("Bluetooth enabled!", ShadowToast.getTextOfLatestToast())
        main.findViewById<View>(R.id.search).performClick()
        // No result is handed back here, yet the test page still reaches the sink after this pick.
        pickDevice(main, result = false)
        main.findViewById<View>(R.id.print_test_page).performClick()
        // Waits for the test page's last bytes, so the whole page is read.
        waitFor("test page") { sink.text().endsWith("\n\u001bd\u0003") }
        val r = sink.text()
        assertTrue(r, "\u001ba\u0001CENTER TEXT\n\u001ba\u0002Right text\n" in r)
        assertTrue(r, "\u001bE\u0001BOLD TEXT\n\u001bE\u0000" in r)
        // "وسط" shaped (final ta, initial seen, isolated waw) and laid out left to right
        assertTrue(r, "\u001bH\u0000" + String("\uFEC2\uFEB3\uFEED".toByteArray(), Charsets.ISO_8859_1) in r)
        assertTrue(r, "\u001dk\u0041\u000c978020137962" in r)
        main.findViewById<View>(R.id.search).performClick()
        pickDevice(main, result = false) // picking it again lets it go
        assertTrue(ShadowToast.showedToast("Printer disconnected"))
    }

    @Test fun structuredCardGroupsDigitsByFour() {
        // Fourteen digits become groups of 4, 4, 4 and 2, and an empty string stays empty.
        assertEquals("5014 0000 0000 05", PrinterUtil.getStructuredCard("50140000000005"))
        assertEquals("5016 0000 0000 0001 ", PrinterUtil.getStructuredCard("5016 0000 0000 0001"))
        assertEquals("", PrinterUtil.getStructuredCard(""))
    }
}
