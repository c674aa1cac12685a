package com.tornetec.vpn

import com.tornetec.vpn.data.AccountDevice

/**
 * Orders devices current first, then signed in first, then by most recent last-seen time.
 * Devices whose last-seen time can't be parsed sort as if never seen.
 */
internal val LastSeenFirstComparator: Comparator<AccountDevice> =
    CurrentFirstComparator
        .then(SignedInFirstComparator)
        .thenByDescending { parseDeviceTime(it.lastSeenAt)?.time ?: 0L }
