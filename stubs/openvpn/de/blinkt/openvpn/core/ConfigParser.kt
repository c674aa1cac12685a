/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn.core), which no registry here
 * serves and which needs Android's native VPN runtime. Only the members TornetecOpenVpnEngine calls,
 * written from that caller. The project README names it.
 */
package de.blinkt.openvpn.core

import java.io.IOException
import java.io.Reader

/** Reads an OpenVPN configuration's directives; inline blocks such as <ca>…</ca> are skipped. */
class ConfigParser {
    class ConfigParseError(message: String) : Exception(message)

    private val directives = mutableListOf<List<String>>()

    @Throws(IOException::class, ConfigParseError::class)
    fun parseConfig(reader: Reader) {
        var inlineBlock: String? = null
        reader.buffered().forEachLine { raw ->
            val line = raw.trim()
            val block = inlineBlock
            when {
                block != null -> if (line == "</$block>") inlineBlock = null
                line.isEmpty() || line.startsWith("#") || line.startsWith(";") -> Unit
                line.startsWith("<") && line.endsWith(">") -> inlineBlock = line.removePrefix("<").removeSuffix(">")
                else -> directives += line.split(Regex("\\s+"))
            }
        }
        if (inlineBlock != null) throw ConfigParseError("Unterminated inline block <$inlineBlock> in the profile")
    }

    @Throws(ConfigParseError::class)
    fun convertProfile(): VpnProfile {
        val remote = directives.firstOrNull { it[0] == "remote" && it.size >= 2 }
            ?: throw ConfigParseError("The profile has no remote option")
        val port = remote.getOrNull(2) ?: directives.firstOrNull { it[0] == "port" }?.getOrNull(1) ?: "1194"
        return VpnProfile(remote[1], port.toIntOrNull() ?: throw ConfigParseError("Invalid port option $port"))
    }
}
