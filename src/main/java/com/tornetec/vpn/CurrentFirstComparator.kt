package com.tornetec.vpn

import com.tornetec.vpn.data.AccountDevice

/**
 * Puts the device marked as current ahead of all others.
 */
internal val CurrentFirstComparator = Comparator<AccountDevice> { a, b -> b.current.compareTo(a.current) }
