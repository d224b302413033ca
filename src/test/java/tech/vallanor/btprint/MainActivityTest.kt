/*
 * Tests MainActivity under Robolectric with a shadow Bluetooth adapter, and tests
 * PrintAgentService built from the intent the Start button records. Jobs go through a real
 * loopback socket to port 17355. The @After method destroys the agent, which frees the port for
 * the next test. The last test checks that a job sent with no saved printer is logged and dropped,
 * and that after a row is tapped the next job's bytes reach the shadow RFCOMM socket unchanged.
 */
package tech.vallanor.btprint

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import java.io.DataInputStream
import java.net.ConnectException
import java.net.Socket
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * BLUETOOTH_CONNECT is granted for every test; refreshSaysWhyItCannotList revokes it itself.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication()).apply { grantPermissions(BLUETOOTH_CONNECT) }
    private val printer = device("00:11:22:33:44:55", "AL-3179")
    private var agent: ServiceController<PrintAgentService>? = null

    private fun device(address: String, name: String?): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    /**
     * Bonded devices must be set before the activity is built, because the list is filled during
     * setup without any click on Refresh.
     */
    private fun open(vararg bonded: BluetoothDevice): MainActivity {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded.toSet())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()

    private fun MainActivity.tapRow() = shadowOf(findViewById<ListView>(R.id.deviceList)).performItemClick(0)

    /**
     * Robolectric only records the started intent and does not run the service, so the test
     * creates the service from that intent, and onCreate opens the port.
     */
    private fun MainActivity.startAgent() {
        click(R.id.btnStart)
        val intent = app.nextStartedService
        assertEquals(PrintAgentService::class.java.name, intent.component?.className)
        agent = Robolectric.buildService(PrintAgentService::class.java, intent).create()
    }

    /**
     * Closing the socket ends the stream, which lets the agent's readBytes return and the job
     * proceed.
     */
    private fun send(job: String) = Socket("127.0.0.1", 17355).use { it.getOutputStream().write(job.toByteArray()) }

    @After
    fun stopAgent() {
        agent?.destroy()
    }

    @Test
    fun refreshListsPairedPrintersByName() {
        // The expected rows keep the order the devices are passed in, and the device with a null
        // name shows as "(sem nome)".
        val list = open(device("00:00:00:00:00:02", null), printer, device("00:00:00:00:00:01", "Caixa"))
            .findViewById<ListView>(R.id.deviceList).adapter
        assertEquals(
            listOf("(sem nome) — 00:00:00:00:00:02", "AL-3179 — 00:11:22:33:44:55", "Caixa — 00:00:00:00:00:01"),
            (0 until list.count).map { list.getItem(it) }
        )
    }

    @Test
    fun refreshSaysWhyItCannotList() {
        app.denyPermissions(BLUETOOTH_CONNECT)
        val activity = open(printer)
        activity.click(R.id.btnRefresh)
        assertEquals("Permissão Bluetooth necessária", activity.status())
        // With permission still denied, the status now shows the unsupported message, so the check
        // for Bluetooth support comes before the permission check.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        activity.click(R.id.btnRefresh)
        assertEquals("Bluetooth indisponível neste aparelho", activity.status())
    }

    @Test
    fun tappingARowSavesThePrinter() {
        val activity = open(printer)
        activity.tapRow()
        assertEquals("Impressora: AL-3179", activity.status())
        // A freshly built activity reports the address, which shows that the tap saved it to Prefs
        // rather than only to the view.
        assertEquals("Impressora guardada: 00:11:22:33:44:55 — toque em Iniciar agente", open(printer).status())
    }

    @Test
    fun buttonsStartAndStopTheAgent() {
        val activity = open()
        activity.startAgent()
        assertEquals("Agente a escutar em 127.0.0.1:17355", activity.status())
        activity.click(R.id.btnStop)
        assertEquals("Agente parado", activity.status())
        assertEquals(PrintAgentService::class.java.name, app.nextStoppedService.component?.className)
        // Stop only records the stop intent, so the test destroys the service itself to close the
        // server socket; after that a connection is refused.
        agent!!.destroy()
        assertThrows(ConnectException::class.java) { send("") }
    }

    @Test
    fun jobWithoutPrinterIsDroppedAndTheNextReachesThePrinterUnchanged() {
        val activity = open(printer)
        activity.startAgent()
        send("perdido")
        // The test waits for the agent's warning about the first job so that this job fails before
        // a printer is saved; otherwise the job could reach the printer.
        while (ShadowLog.getLogsForTag("PrintAgentService").isEmpty()) Thread.sleep(10)
        activity.tapRow()
        val job = "\u001B@Olá\n"
        send(job)
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")))
        // readFully blocks until every byte of the UTF-8 encoded job arrives, including the escape
        // byte and the multi-byte accented letter.
        val bytes = ByteArray(job.toByteArray().size).also { DataInputStream(sink.outputStreamSink).readFully(it) }
        assertEquals(job, bytes.decodeToString())
    }
}
