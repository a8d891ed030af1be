/*
 * Picks the client address by reading proxy headers in a fixed priority order, falling back to the
 * connection's remote address when none holds a usable value.
 */
package com.lanvirix.bookmgr.config

import jakarta.servlet.http.HttpServletRequest
import org.springframework.stereotype.Component

@Component
class IpExtractor {

    fun getRealIp(request: HttpServletRequest): String {
        // Order matters: X-Real-IP is read only if the four headers before it are absent, blank or
        // "unknown".
        val headers = listOf(
            "X-Forwarded-For",
            "Proxy-Client-IP",
            "WL-Proxy-Client-IP",
            "HTTP_X_FORWARDED_FOR",
            "X-Real-IP"
        )

        for (header in headers) {
            val ip = request.getHeader(header)
            if (!ip.isNullOrBlank() && !ip.equals("unknown", ignoreCase = true)) {
                // 针对 X-Forwarded-For: "client, proxy1, proxy2" 取第一段真实IP
                return ip.split(",").first().trim()
            }
        }
        // 如果所有代理头都没有，返回直连IP
        return request.remoteAddr
    }
}
