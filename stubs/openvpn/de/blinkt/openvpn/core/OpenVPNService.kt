/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn.core), which no registry here
 * serves and which needs Android's native VPN runtime. Only the members TornetecOpenVpnEngine calls,
 * written from that caller. The project README names it.
 */
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * In place of a TUN device and the OpenVPN protocol, the tunnel is one TCP connection to the
 * profile's remote: it sends the username and password lines, the endpoint answers OK or
 * AUTH_FAILED, and then keepalive lines go back and forth while the tunnel is up; the bytes they
 * carry are the tunnel's byte counts.
 */
class OpenVPNService : Service() {
    override fun onBind(intent: Intent?): IBinder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean): Boolean = stopTunnel()
    }

    companion object {
        private const val KEEPALIVE_MS = 1_000L
        private var socket: Socket? = null

        internal fun startTunnel(profile: VpnProfile) {
            val next = Socket()
            synchronized(this) {
                socket?.let { runCatching { it.close() } }
                socket = next
            }
            thread(name = "openvpn-stand-in", isDaemon = true) { run(profile, next) }
        }

        private fun stopTunnel(): Boolean {
            val current = synchronized(this) { socket.also { socket = null } } ?: return false
            runCatching { current.close() }
            VpnStatus.updateStateString("NOPROCESS", null, ConnectionStatus.LEVEL_NOTCONNECTED)
            return true
        }

        private fun isCurrent(candidate: Socket) = synchronized(this) { socket === candidate }

        private fun run(profile: VpnProfile, tunnel: Socket) {
            var received = 0L
            var sent = 0L
            try {
                VpnStatus.updateStateString("TCP_CONNECT", null, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
                tunnel.connect(InetSocketAddress(profile.remoteHost, profile.remotePort), 10_000)
                VpnStatus.updateStateString("AUTH", null, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED)
                val output = tunnel.getOutputStream()
                val input = tunnel.getInputStream().bufferedReader()
                fun send(text: String) {
                    output.write(text.toByteArray())
                    output.flush()
                    sent += text.length
                }
                fun receive(): String? = input.readLine()?.also { received += it.length + 1 }

                send("${profile.mUsername.orEmpty()}\n${profile.mPassword.orEmpty()}\n")
                if (receive() != "OK") {
                    if (isCurrent(tunnel)) VpnStatus.updateStateString("AUTH_FAILED", null, ConnectionStatus.LEVEL_AUTH_FAILED)
                    return
                }
                VpnStatus.updateStateString("CONNECTED", null, ConnectionStatus.LEVEL_CONNECTED)
                while (isCurrent(tunnel)) {
                    VpnStatus.updateByteCount(received, sent)
                    send("PING\n")
                    receive() ?: break
                    Thread.sleep(KEEPALIVE_MS)
                }
                if (isCurrent(tunnel)) VpnStatus.updateStateString("NOPROCESS", "Server closed the connection", ConnectionStatus.LEVEL_NOTCONNECTED)
            } catch (error: IOException) {
                if (isCurrent(tunnel)) VpnStatus.updateStateString("NOPROCESS", error.message, ConnectionStatus.LEVEL_NOTCONNECTED)
            } finally {
                runCatching { tunnel.close() }
                synchronized(this) { if (socket === tunnel) socket = null }
            }
        }
    }
}
