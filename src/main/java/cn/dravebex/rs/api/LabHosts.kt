package cn.dravebex.rs.api

import android.os.Build
import cn.dravebex.rs.model.Role

/** Detect the emulator and map loopback addresses to a host reachable from it. */
object LabHosts {
    /** The `rs.backend` setting: "host:port" of a backend on this machine, or null to keep the hosts below. */
    private val backend: String? get() = System.getProperty("rs.backend")

    /** The lab host reachable on the LAN (the setting's host when it is set). */
    private val LAN_HOST: String get() = backend?.substringBefore(':') ?: "192.168.200.21"

    val isEmulator: Boolean
        get() {
            // Every field is lowercased, so all the matches below ignore case.
            val fp = Build.FINGERPRINT.lowercase()
            val model = Build.MODEL.lowercase()
            val product = Build.PRODUCT.lowercase()
            val hardware = Build.HARDWARE.lowercase()
            val brand = Build.BRAND.lowercase()
            // A single matching marker is enough to treat the device as an emulator.
            return fp.contains("generic") || fp.contains("unknown") ||
                model.contains("sdk") || model.contains("emulator") ||
                model.contains("android sdk") ||
                product.contains("sdk") || product.contains("vbox") ||
                hardware.contains("ranchu") || hardware.contains("goldfish") ||
                brand.contains("generic")
        }

    /**
     * Host the app should treat as "localhost": the emulator's alias for the host
     * (10.0.2.2) on the emulator, the LAN host otherwise.
     */
    fun hostLoopback(): String = if (isEmulator) "10.0.2.2" else LAN_HOST

    /** Rewrite a 127.0.0.1 / localhost target to something reachable. */
    fun rewriteLoopback(url: String): String {
        // Computed once so both replacements use the same host, since isEmulator re-reads Build on
        // each call.
        val h = hostLoopback()
        return url.replace("127.0.0.1", h).replace("localhost", h)
    }

    /** Default base URL for a role. */
    fun defaultBase(role: Role): String = backend?.let { "http://$it/backend" } ?: when (role) {
        Role.PERSONAL -> "https://app.backend-host.example/backend"
        Role.STAFF -> "https://admin.backend-host.example/backend"
    }
}
