/*
 * Runs a foreground service that accepts TCP connections on the loopback address, port 17355, and
 * forwards each connection's bytes to the Bluetooth printer whose address Prefs holds. onCreate
 * opens the server socket and starts one background thread that reads a connection to end of
 * stream and then calls printJob, which opens a Bluetooth socket through MainActivity.openSocket
 * and writes the bytes. onDestroy closes the server socket, which makes the blocked accept throw
 * and ends the loop.
 */
package tech.vallanor.btprint

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Agente de impressão: escuta em 127.0.0.1:17355 e envia os bytes de cada ligação,
 * tal como chegam, à impressora guardada em [Prefs].
 */
class PrintAgentService : Service() {

    private lateinit var server: ServerSocket

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Agente de impressão", NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            1, Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Agente a escutar em 127.0.0.1:17355")
                .build()
        )
        server = ServerSocket(17355, 50, InetAddress.getByName("127.0.0.1"))
        // Um trabalho de cada vez; os seguintes esperam na fila do socket.
        thread(name = "print-agent") {
            while (!server.isClosed) {
                try {
                    // readBytes returns only when the client closes its side, and the connection
                    // is closed before printing starts, so the client never learns whether the job
                    // printed.
                    printJob(server.accept().use { it.getInputStream().readBytes() })
                } catch (e: Exception) {
                    // After onDestroy closes the server, accept throws and the isClosed check
                    // keeps that shutdown quiet. A failed printJob, such as one with no saved
                    // printer, is logged here, and the job is dropped without ending the loop.
                    if (!server.isClosed) Log.w(TAG, "Trabalho descartado: ${e.message}")
                }
            }
        }
    }

    private fun printJob(job: ByteArray) {
        // The address is read for every job, so a printer saved after the agent starts is used
        // from the next job on.
        val address = Prefs.getDeviceAddress(this) ?: throw IOException("nenhuma impressora guardada")
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter ?: throw IOException("sem Bluetooth")
        MainActivity.openSocket(adapter.getRemoteDevice(address)).use {
            it.outputStream.write(job)
            it.outputStream.flush()
        }
    }

    override fun onDestroy() {
        server.close()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "PrintAgentService"
        private const val CHANNEL = "print_agent"
    }
}
