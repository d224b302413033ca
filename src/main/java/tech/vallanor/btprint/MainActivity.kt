/*
 * Shows the phone's bonded Bluetooth devices in a list, saves the address of the tapped device
 * through Prefs, and starts or stops PrintAgentService from two buttons. onCreate wires the
 * buttons and the list, asks for any missing runtime permissions, fills the list, and then shows
 * the saved address from Prefs. refreshDevices builds the devices field and the list adapter
 * together, so a tapped row position points at the same device. The companion openSocket connects
 * an RFCOMM socket to a given device and returns it, and the caller then owns it and must close
 * it.
 */
package tech.vallanor.btprint

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

/**
 * Lista as impressoras Bluetooth pareadas, guarda a escolhida
 * e arranca / para o agente de impressão.
 */
class MainActivity : AppCompatActivity() {

    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    private lateinit var listView: ListView
    private lateinit var statusView: TextView
    /**
     * Sorted snapshot of the bonded devices, where row positions in listView match indexes here
     * one to one. It stays empty until refreshDevices succeeds.
     */
    private var devices: List<BluetoothDevice> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusView = findViewById(R.id.statusText)
        listView = findViewById(R.id.deviceList)
        val btnRefresh: Button = findViewById(R.id.btnRefresh)
        val btnStart: Button = findViewById(R.id.btnStart)
        val btnStop: Button = findViewById(R.id.btnStop)

        btnRefresh.setOnClickListener {
            refreshDevices()
        }

        btnStart.setOnClickListener {
            ensurePermissions()
            startService(Intent(this, PrintAgentService::class.java))
            statusView.text = "Agente a escutar em 127.0.0.1:17355"
            Toast.makeText(this, "Agente iniciado", Toast.LENGTH_SHORT).show()
        }

        btnStop.setOnClickListener {
            stopService(Intent(this, PrintAgentService::class.java))
            statusView.text = "Agente parado"
        }

        // lista de impressoras pareadas
        listView.setOnItemClickListener { _, _, position, _ ->
            val device = devices.getOrNull(position) ?: return@setOnItemClickListener
            // getOrNull makes a position outside devices return without saving anything. Only the
            // address is stored, not the name.
            Prefs.setDeviceAddress(this, device.address)
            statusView.text = "Impressora: ${device.name ?: device.address}"
            Toast.makeText(this, "Selecionada ${device.name ?: device.address}", Toast.LENGTH_SHORT).show()
        }

        // refreshDevices checks BLUETOOTH_CONNECT itself, and if that permission is not yet
        // granted it only shows a message and leaves the list empty.
        ensurePermissions()
        refreshDevices()

        val selected = Prefs.getDeviceAddress(this)
        // A null or blank saved address counts as no printer chosen.
        statusView.text = if (selected.isNullOrBlank()) {
            "Escolha a AL-3179 e toque em Iniciar agente"
        } else {
            "Impressora guardada: $selected — toque em Iniciar agente"
        }
    }

    /**
     * Adds only the permissions that exist on the running API level and are not yet granted: the
     * two Bluetooth ones from API 31 (S) and notifications from API 33 (TIRAMISU). On older
     * versions the list stays empty and nothing is requested.
     */
    private fun ensurePermissions() {
        val missing = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) missing += Manifest.permission.BLUETOOTH_CONNECT
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) missing += Manifest.permission.BLUETOOTH_SCAN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) missing += Manifest.permission.POST_NOTIFICATIONS

        if (missing.isNotEmpty()) {
            // A single request covers every missing permission, and 42 is the request code sent
            // with it.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 42)
        }
    }

    @SuppressLint("MissingPermission")
    private fun refreshDevices() {
        // Uses the BluetoothManager adapter first and falls back to the static default adapter. A
        // null from both means the device has no Bluetooth.
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            statusView.text = "Bluetooth indisponível neste aparelho"
            return
        }
        // From API 31, reading bonded devices needs BLUETOOTH_CONNECT. Without it, the previous
        // devices list and adapter stay as they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            statusView.text = "Permissão Bluetooth necessária"
            return
        }
        // Unnamed devices sort by their address string among the names. A null bondedDevices set
        // gives an empty list.
        devices = adapter.bondedDevices?.toList()?.sortedBy { it.name ?: it.address } ?: emptyList()
        val labels = devices.map { "${it.name ?: "(sem nome)"} — ${it.address}" }
        // Labels come from the same sorted list, so each row index equals its devices index.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
    }

    companion object {
        @SuppressLint("MissingPermission")
        @Throws(IOException::class)
        fun openSocket(device: BluetoothDevice): BluetoothSocket {
            // Uses the same UUID string as sppUuid. The socket is created unconnected.
            val socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
            )
            // connect blocks until it succeeds or throws. On failure the socket is closed before
            // the exception is rethrown, and on success the open socket passes to the caller.
            try { socket.connect() } catch (e: IOException) { socket.close(); throw e }
            return socket
        }
    }
}
