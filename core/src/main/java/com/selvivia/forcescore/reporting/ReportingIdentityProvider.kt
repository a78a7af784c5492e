package com.selvivia.forcescore.reporting

/** Who sends anonymous reports: a stored reporter id, plus the device and account when known. */
interface ReportingIdentityProvider {
    fun reporterId(): String

    fun deviceId(): String?

    fun authToken(): String?
}
