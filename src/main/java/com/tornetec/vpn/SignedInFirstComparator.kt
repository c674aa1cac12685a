package com.tornetec.vpn

import com.tornetec.vpn.data.AccountDevice

/**
 * Puts signed-in devices ahead of signed-out ones.
 */
internal val SignedInFirstComparator = Comparator<AccountDevice> { a, b -> b.signedIn.compareTo(a.signedIn) }
