/*
 * Reads a Bearer token from the Authorization header once per request and, when JwtUtils accepts
 * it, stores the subject, role and userId claims as request attributes for later handlers.
 * Requests with no header, another scheme, or a token that fails parsing continue down the chain
 * with no attributes set.
 */
package com.lanvirix.bookmgr.config

import com.lanvirix.bookmgr.script.log
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

/**
 * JWT 解析过滤器 —— 作用：解析 Authorization: Bearer <jwt>，写回userId、role到request attr。
 */
@Component
class JwtPopulateFilter(
    private val jwtUtils: JwtUtils
) : OncePerRequestFilter() {

    override fun doFilterInternal(
        request: HttpServletRequest,
        response: HttpServletResponse,
        filterChain: FilterChain
    ) {
        val authHeader = request.getHeader("Authorization")

        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            val token = authHeader.removePrefix("Bearer ")
            val claims = jwtUtils.parseToken(token)
            if (claims != null) {
                request.setAttribute("username", claims.subject)
                request.setAttribute("role", claims.get("role", String::class.java))
                // Reading as Number accepts the claim whether JSON parsing produced an Integer or
                // a Long; a missing claim stores null.
                val userId = claims.get("userId", Number::class.java)?.toLong()
                request.setAttribute("userId", userId)
                log.debug("[JWT] identified: user={}, role={}, userId={}",
                    claims.subject,
                    claims.get("role", String::class.java),
                    userId
                )
            }
        }
        filterChain.doFilter(request, response)
    }
}
