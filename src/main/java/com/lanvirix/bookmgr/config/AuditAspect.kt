/*
 * Writes audit log lines around every method in the controller package and in service.impl. The
 * controller advice builds an identity from request attributes, or from a login DTO when there are
 * none, and puts it into the MDC before the call. It then logs an entry line and either a success
 * line or a failure line, and clears those MDC keys in a finally block. The service advice reads
 * that identity back from the MDC. It therefore reports a real user only when it runs on the same
 * thread, inside a controller call; otherwise it logs "guest" and "?". Arguments are rendered with
 * sensitive names masked, and numeric id-like arguments are listed separately.
 */
package com.lanvirix.bookmgr.config

import com.lanvirix.bookmgr.dto.UserLoginDto
import com.lanvirix.bookmgr.entity.Book
import com.lanvirix.bookmgr.entity.User
import com.lanvirix.bookmgr.script.audit
import com.lanvirix.bookmgr.template.ApiResult
import com.lanvirix.bookmgr.vo.BorrowInfoVo
import com.lanvirix.bookmgr.vo.LoginVo
import com.lanvirix.bookmgr.vo.MyBorrowVo
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.aspectj.lang.reflect.MethodSignature
import org.slf4j.MDC
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.request.ServletRequestAttributes

/**
 * 统一审计切面。
 *
 * Controller 层：通过 JWT 拦截器注入的 request 属性获取用户（含 role），同时覆盖游客登录场景
 * Service  层：从 MDC 读取 Controller 层写入的身份上下文
 *
 * 日志内容：
 *   用户名 + 用户ID + 角色 + IP  → 谁在操作，从哪里来
 *   操作摘要 + 关键ID + 耗时     → 干了什么，关键结果
 */
@Aspect
@Component
class AuditAspect(private val ipExtractor: IpExtractor) {

    /**
     * MDC keys that carry identity from the controller advice to the service advice; the service
     * advice reads only the user and user ID.
     */
    companion object {
        const val MDC_USER    = "auditUser"
        const val MDC_USER_ID = "auditUserId"
        const val MDC_ROLE    = "auditRole"
        const val MDC_IP      = "auditIp"
    }

    /**
     * Matched as substrings of the lowercased parameter name, so "newPassword" or "accessToken"
     * are masked as well.
     */
    private val sensitiveParamNames = setOf("password", "token", "secret", "authorization")

    @Pointcut("within(com.lanvirix.bookmgr.controller..*)")
    fun controller() {}

    @Pointcut("within(com.lanvirix.bookmgr.service.impl..*)")
    fun serviceImpl() {}

    @Around("controller()")
    fun auditController(joinPoint: ProceedingJoinPoint): Any? {
        // Identity must be in the MDC before proceed(), so that any service methods reached during
        // this call can read it.
        val ctx  = extractHttpContext(joinPoint)
        populateMdc(ctx)

        // Uses the target object's runtime class name plus the method name, e.g.
        // "BookController.list".
        val op   = "${joinPoint.target::class.simpleName}.${joinPoint.signature.name}"
        val args = formatArgs(joinPoint)
        val ids  = extractKeyIds(joinPoint)

        // 入口日志：用户、IP、请求信息、操作与参数
        audit.info(
            "event=CTRL | user={} | userId={} | role={} | ip={} | method={} | path={} | ua={} | op={} | args=[{}]",
            ctx.username, ctx.userId, ctx.role, ctx.ip,
            ctx.method, ctx.path, ctx.userAgent,
            op, args
        )

        // The timer starts after argument formatting, so elapsed covers only the advised call
        // itself.
        val start = System.currentTimeMillis()
        return try {
            val result  = joinPoint.proceed()
            val elapsed = System.currentTimeMillis() - start
            // The code is null when the controller returns something other than an ApiResult.
            val code    = (result as? ApiResult<*>)?.code
            // 成功日志：用户、IP、业务code、关键ID
            audit.info(
                "event=CTRL | user={} | userId={} | role={} | ip={} | op={} | result=SUCCESS | code={} | ids=[{}] | elapsed={}ms",
                ctx.username, ctx.userId, ctx.role, ctx.ip, op, code, ids, elapsed
            )
            result
        } catch (e: Throwable) {
            val elapsed = System.currentTimeMillis() - start
            audit.warn(
                "event=CTRL | user={} | userId={} | role={} | ip={} | op={} | result=FAILURE | error={} | ids=[{}] | elapsed={}ms",
                ctx.username, ctx.userId, ctx.role, ctx.ip, op, e.message ?: e::class.simpleName, ids, elapsed
            )
            // The same throwable is rethrown, so auditing does not change what callers see.
            throw e
        } finally {
            // Removing the keys keeps a pooled thread from carrying this identity into its next
            // request.
            clearMdc()
        }
    }

    @Around("serviceImpl()")
    fun auditService(joinPoint: ProceedingJoinPoint): Any? {
        // Falls back to defaults when no controller call on this thread populated the MDC.
        val user   = MDC.get(MDC_USER)    ?: "guest"
        val userId = MDC.get(MDC_USER_ID) ?: "?"
        val op     = "${joinPoint.target::class.simpleName}.${joinPoint.signature.name}"
        val args   = formatArgs(joinPoint)
        val ids    = extractKeyIds(joinPoint)

        // 入口日志：用户名、ID、方法与参数
        audit.info(
            "event=SVC | user={} | userId={} | op={} | args=[{}]",
            user, userId, op, args
        )

        val start = System.currentTimeMillis()
        return try {
            val result  = joinPoint.proceed()
            val elapsed = System.currentTimeMillis() - start
            val summary = summarizeResult(result)
            // 成功日志：用户名、ID、结果概要、关键ID、耗时
            audit.info(
                "event=SVC | user={} | userId={} | op={} | result=SUCCESS | summary=[{}] | ids=[{}] | elapsed={}ms",
                user, userId, op, summary, ids, elapsed
            )
            result
        } catch (e: Throwable) {
            val elapsed = System.currentTimeMillis() - start
            audit.warn(
                "event=SVC | user={} | userId={} | op={} | result=FAILURE | error={} | ids=[{}] | elapsed={}ms",
                user, userId, op, e.message ?: e::class.simpleName, ids, elapsed
            )
            // The MDC is not cleared here, because the controller advice owns those keys.
            throw e
        }
    }

    // ================================================================
    //  内部工具方法
    // ================================================================

    private data class HttpCtx(
        val username:  String,
        val userId:    String,
        val role:      String,
        val ip:        String,
        val method:    String,
        val path:      String,
        val userAgent: String
    )

    /**
     * 从 HTTP 请求中提取审计身份信息。
     *
     * 分两种场景：
     *   1. request 中已有 JWT 拦截器注入的属性 → 直接使用
     *   2. 游客登录（无 JWT）→ 从请求参数 UserLoginDto 提取用户名
     */
    private fun extractHttpContext(joinPoint: ProceedingJoinPoint): HttpCtx {
        /**
         * Outside a bound request, e.g. a call from a scheduler thread, currentRequestAttributes
         * throws and a placeholder context is returned.
         */
        val attrs = try {
            RequestContextHolder.currentRequestAttributes() as ServletRequestAttributes
        } catch (e: IllegalStateException) {
            return HttpCtx("guest", "?", "guest", "0.0.0.0", "?", "?", "?")
        }
        val req = attrs.request

        // JWT 拦截器注入的请求属性
        val jwtUser   = req.getAttribute("username") as? String
        /**
         * toString accepts any attribute type for the ID, whereas the role must be a String or it
         * falls back to "guest".
         */
        val jwtUserId = req.getAttribute("userId")?.toString()
        val jwtRole   = req.getAttribute("role") as? String

        /**
         * The branch depends only on the username attribute; user ID and role fall back
         * independently.
         */
        return if (jwtUser != null) {
            HttpCtx(jwtUser, jwtUserId ?: "?", jwtRole ?: "guest",
                    ipExtractor.getRealIp(req), req.method, req.requestURI,
                    req.getHeader("User-Agent") ?: "?")
        } else {
            // 游客登录（无 JWT）→ 从请求参数提取用户名
            val dtoUser = extractLoginUsername(joinPoint)
            // Login calls carry no token yet, so the username is taken from the submitted DTO if
            // there is one.
            HttpCtx(dtoUser ?: "guest", "?", "guest",
                    ipExtractor.getRealIp(req), req.method, req.requestURI,
                    req.getHeader("User-Agent") ?: "?")
        }
    }

    private fun extractLoginUsername(joinPoint: ProceedingJoinPoint): String? {
        // Returns the first non-null username among any UserLoginDto arguments, or null.
        return joinPoint.args.firstNotNullOfOrNull { (it as? UserLoginDto)?.username }
    }

    private fun populateMdc(ctx: HttpCtx) {
        MDC.put(MDC_USER,    ctx.username)
        MDC.put(MDC_USER_ID, ctx.userId)
        MDC.put(MDC_ROLE,    ctx.role)
        MDC.put(MDC_IP,      ctx.ip)
    }

    private fun clearMdc() {
        MDC.remove(MDC_USER)
        MDC.remove(MDC_USER_ID)
        MDC.remove(MDC_ROLE)
        MDC.remove(MDC_IP)
    }

    private fun formatArgs(joinPoint: ProceedingJoinPoint): String {
        // If parameter names are unavailable the array is empty, so no argument can match a
        // sensitive name.
        val paramNames: Array<String> = runCatching {
            (joinPoint.signature as MethodSignature).parameterNames
        }.getOrNull() ?: emptyArray()
        return joinPoint.args.mapIndexed { idx, arg ->
            val paramName = paramNames.getOrNull(idx)?.lowercase() ?: ""
            when {
                arg == null -> "null"
                arg is HttpServletRequest  -> "req"
                arg is HttpServletResponse -> "resp"
                // Masking depends on the parameter name, so an argument whose name is unknown is
                // printed in full.
                sensitiveParamNames.any { paramName.contains(it) } -> "\"***\""
                else -> arg.toString()
            }
        }.joinToString(", ")
    }

    /**
     * 从方法参数中提取关键 ID，让日志一眼看出操作的是哪条记录。
     * 规则：参数名匹配 "*id" / "id" / "query"，且值为数字类型时提取。
     */
    private fun extractKeyIds(joinPoint: ProceedingJoinPoint): String {
        val paramNames: Array<String> = runCatching {
            (joinPoint.signature as MethodSignature).parameterNames
        }.getOrNull() ?: emptyArray()
        // zip stops at the shorter list, so missing names yield an empty string. For example,
        // (bookId=42, query="x") gives "bookId=42", because query is not a Number.
        return joinPoint.args.zip(paramNames.asIterable())
            .filter { (arg, name) ->
                val lower = name.lowercase()
                (lower.endsWith("id") || lower == "id" || lower == "query") && arg is Number
            }
            .joinToString(", ") { (arg, name) -> "$name=$arg" }
    }

    /**
     * Produces a compact result description instead of logging whole return values; plain strings
     * are cut to 200 characters.
     */
    private fun summarizeResult(result: Any?): String {
        return when (result) {
            null -> "null"
            is ApiResult<*> -> buildString {
                append("code=${result.code}")
                // The data part is omitted when the ApiResult carries no data.
                result.data?.let { append(", data=").append(dataSummary(it)) }
            }
            is Collection<*> -> "Collection(size=${result.size})"
            is String -> result.take(200)
            else -> result::class.simpleName.toString()
        }
    }

    /**
     * Picks a few identifying fields for known entity and VO types; lists show only their size and
     * other types show only their class name.
     */
    private fun dataSummary(data: Any): String {
        return when (data) {
            is Book        -> "Book(id=${data.id}, name=${data.name}, author=${data.author})"
            is User        -> "User(id=${data.id}, username=${data.username}, role=${data.role})"
            is LoginVo     -> "LoginVo(username=${data.username}, role=${data.role})"
            is MyBorrowVo  -> "MyBorrowVo(id=${data.id}, status=${data.status}, book=${data.bookBorrowVo.name})"
            is BorrowInfoVo -> "BorrowInfoVo(id=${data.id}, status=${data.status}, book=${data.bookBorrowVo.name}, user=${data.userBorrowVo.username})"
            is List<*>     -> "List(size=${data.size})"
            is String      -> data.take(100)
            else           -> data::class.simpleName.toString()
        }
    }
}
