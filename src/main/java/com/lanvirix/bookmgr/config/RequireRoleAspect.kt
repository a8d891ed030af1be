/*
 * Guards every method annotated with RequireRole: it reads the "username" and "role" attributes
 * that must already be on the current request, then either returns an error ApiResult in place of
 * the method's result or lets the call run. Each outcome is written to the audit log with the
 * client IP from IpExtractor and the operation as "METHOD URI". The role check uses the map below,
 * so an admin passes both "admin" and "user" checks.
 */
package com.lanvirix.bookmgr.config

import com.lanvirix.bookmgr.annotation.RequireRole
import com.lanvirix.bookmgr.script.audit
import com.lanvirix.bookmgr.template.ApiResult
import jakarta.servlet.http.HttpServletRequest
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

@Aspect
@Component
class RequireRoleAspect(
    private val ipExtractor: IpExtractor
) {

    // Roles each user role is allowed to act as
    private val rolePermissions = mapOf(
        "admin" to setOf("admin", "user"),
        "user" to setOf("user")
    )

    /**
     * Binding the annotation by parameter name makes requireRole the instance on the intercepted
     * method, so requireRole.role is that method's required role.
     */
    @Around("@annotation(requireRole)")
    fun checkRole(
        joinPoint: ProceedingJoinPoint,
        requireRole: RequireRole
    ): Any? {

        // currentRequestAttributes throws when no request is bound to the thread, so only methods
        // called during a servlet request can carry RequireRole.
        val attributes = RequestContextHolder.currentRequestAttributes() as ServletRequestAttributes
        val request: HttpServletRequest = attributes.request

        val ip = ipExtractor.getRealIp(request)
        val operation = "${request.method} ${request.requestURI}"

        val username = request.getAttribute("username") as? String
        val role = request.getAttribute("role") as? String

        // ========== 1. 未登录 ==========
        if (username == null) {
            audit.warn(
                "event=CTRL | user=N/A | ip={} | op={} | result=unauthenticated | required={}",
                ip, operation, requireRole.role
            )
            // The username is checked before the role, so a request with a role but no username is
            // still treated as unauthenticated.
            return ApiResult.unauthorized<Any>("Missing or invalid token")
        }

        // ========== 2. 权限校验 ==========
        val allowedRoles = rolePermissions[role] ?: emptySet()

        // Example: actual role "user" maps to {"user"}, so required "admin" is denied with a
        // forbidden result; a null or unknown role maps to the empty set and is denied for any
        // required role.
        if (!allowedRoles.contains(requireRole.role)) {
            audit.warn(
                "event=CTRL | user={} | ip={} | op={} | result=denied | required={} | actual={}",
                username, ip, operation, requireRole.role, role
            )
            return ApiResult.forbidden<Any>("Access denied: insufficient permissions")
        }

        // ========== 3. 成功 ==========
        audit.info(
            "event=CTRL | user={} | ip={} | op={} | result=allowed | role={}",
            username, ip, operation, role
        )

        // The target method runs only after the allowed line has been logged, and its own result
        // is returned unchanged.
        return joinPoint.proceed()
    }
}
