package com.tornetec.vpn.update
