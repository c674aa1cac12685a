/*
 * Lists the outcomes an update check result can report.
 */
package com.tornetec.vpn.update

enum class TornetecUpdateCheckStatus {
    UP_TO_DATE,
    UPDATE_STARTED,
    INSTALL_PERMISSION_REQUIRED,
    ERROR,
}
