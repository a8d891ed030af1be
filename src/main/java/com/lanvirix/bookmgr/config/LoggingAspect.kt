/*
 * Wraps beans in the controller, service, mapper and runner packages, plus JwtUtils, with around
 * advice that logs each call's arguments, result and elapsed time. Mapper calls log at trace level
 * and the rest at debug. Only non-mapper calls also warn when slow. Exceptions are logged by
 * message and rethrown unchanged, so callers and GlobalExceptionHandler still receive them.
 */
package com.lanvirix.bookmgr.config

import com.lanvirix.bookmgr.script.log
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.aspectj.lang.annotation.Pointcut
import org.springframework.stereotype.Component

@Aspect
@Component
class LoggingAspect {

    @Pointcut("within(com.lanvirix.bookmgr.controller..*)")
    fun controller() {}

    @Pointcut("within(com.lanvirix.bookmgr.service..*)")
    fun service() {}

    @Pointcut("within(com.lanvirix.bookmgr.mapper..*)")
    fun mapper() {}

    @Pointcut("within(com.lanvirix.bookmgr.runner..*)")
    fun runner() {}

    @Pointcut("within(com.lanvirix.bookmgr.config.JwtUtils)")
    fun jwt() {}

    @Around("controller() || service() || runner() || jwt()")
    fun logMethod(joinPoint: ProceedingJoinPoint): Any? {
        val className = joinPoint.target::class.simpleName
        val methodName = joinPoint.signature.name

        // joinToString runs toString on every argument before the logger checks its level, so this
        // cost is paid even when debug is off.
        log.debug("=> {}.{}({})", className, methodName, joinPoint.args.joinToString())

        val start = System.currentTimeMillis()
        return try {
            val result = joinPoint.proceed()
            val elapsed = System.currentTimeMillis() - start
            // For example, a call taking 612 ms logs this warning and then the debug line; one
            // taking exactly 500 ms does not warn.
            if (elapsed > 500) {
                log.warn("{}.{} took {} ms", className, methodName, elapsed)
            }
            log.debug("<= {}.{} = {} ({} ms)", className, methodName, result, elapsed)
            result
        } catch (e: Throwable) {
            val elapsed = System.currentTimeMillis() - start
            log.error("{}.{} failed after {} ms: {}", className, methodName, elapsed, e.message)
            throw e
        }
    }

    @Around("mapper()")
    fun logMapper(joinPoint: ProceedingJoinPoint): Any? {
        val className = joinPoint.target::class.simpleName
        val methodName = joinPoint.signature.name

        log.trace("=> {}.{}({})", className, methodName, joinPoint.args.joinToString())

        val start = System.currentTimeMillis()
        return try {
            val result = joinPoint.proceed()
            val elapsed = System.currentTimeMillis() - start
            log.trace("<= {}.{} = {} ({} ms)", className, methodName, result, elapsed)
            result
        } catch (e: Throwable) {
            log.error("{}.{} mapper failed: {}", className, methodName, e.message)
            throw e
        }
    }
}
