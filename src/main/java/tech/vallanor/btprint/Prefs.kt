/*
 * Keeps one Bluetooth address in a private SharedPreferences file. getDeviceAddress returns null
 * until an address is first saved, and setDeviceAddress overwrites it in the background through
 * apply.
 */
package tech.vallanor.btprint

import android.content.Context

/** Guarda o endereço Bluetooth da impressora escolhida. */
object Prefs {
    private const val NAME = "vallanor_bt_print"
    private const val KEY_ADDR = "device_address"

    fun getDeviceAddress(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_ADDR, null)

    fun setDeviceAddress(ctx: Context, address: String) {
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_ADDR, address).apply()
    }
}
