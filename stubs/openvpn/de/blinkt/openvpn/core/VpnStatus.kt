/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn.core), which no registry here
 * serves and which needs Android's native VPN runtime. Only the members TornetecOpenVpnEngine calls,
 * written from that caller. The project README names it.
 */
package de.blinkt.openvpn.core

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/** Fans the tunnel's state and traffic out to the registered listeners. */
object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    interface ByteCountListener {
        fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val byteCountListeners = CopyOnWriteArrayList<ByteCountListener>()
    private var lastIn = 0L
    private var lastOut = 0L

    fun addStateListener(listener: StateListener) {
        stateListeners.addIfAbsent(listener)
    }

    fun addByteCountListener(listener: ByteCountListener) {
        byteCountListeners.addIfAbsent(listener)
    }

    fun updateStateString(state: String, message: String?, level: ConnectionStatus) {
        stateListeners.forEach { it.updateState(state, message, 0, level, null) }
    }

    @Synchronized
    fun updateByteCount(inBytes: Long, outBytes: Long) {
        val diffIn = inBytes - lastIn
        val diffOut = outBytes - lastOut
        lastIn = inBytes
        lastOut = outBytes
        byteCountListeners.forEach { it.updateByteCount(inBytes, outBytes, diffIn, diffOut) }
    }
}
