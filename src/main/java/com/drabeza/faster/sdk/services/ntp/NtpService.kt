package com.drabeza.faster.sdk.services.ntp

import java.util.Date

interface NtpService {
    /**
     * The current NTP time, or null while it is unknown
     */
    fun now(): Date?
}
