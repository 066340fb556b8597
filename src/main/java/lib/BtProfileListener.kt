package lib

import android.bluetooth.BluetoothProfile
import android.util.Log

/** Listens for the A2DP profile proxy that BtAnalyzeHelper asks for, and keeps it while connected. */
class BtProfileListener : BluetoothProfile.ServiceListener {

    @JvmField
    @Volatile
    var proxy: BluetoothProfile? = null

    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        this.proxy = proxy
        Log.i("BTAnalyzeHelper", "A2DP connected devices=${proxy?.connectedDevices?.size}")
    }

    override fun onServiceDisconnected(profile: Int) {
        proxy = null
    }
}
