/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn.core), which no registry here
 * serves and which needs Android's native VPN runtime. Only the members TornetecOpenVpnEngine calls,
 * written from that caller. The project README names it.
 */
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/** The service's in-process control interface, handed out by OpenVPNService.onBind. */
interface IOpenVPNServiceInternal : IInterface {
    fun stopVPN(replaceConnection: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal"

            fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IOpenVPNServiceInternal
        }
    }
}
