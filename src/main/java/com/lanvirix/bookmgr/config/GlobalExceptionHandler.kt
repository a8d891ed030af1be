/*
 * Catches any exception a controller throws, logs only its message, and answers with a generic
 * ApiResult.error body, which ApiResultStatusAdvice then handles like any other ApiResult.
 */
package com.lanvirix.bookmgr.config

import com.lanvirix.bookmgr.script.log
import com.lanvirix.bookmgr.template.ApiResult
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

@RestControllerAdvice
class GlobalExceptionHandler {

    @ExceptionHandler(Exception::class)
    fun handle(ex: Exception): ApiResult<Any> {
        log.error("[Global] unhandled exception: {}", ex.message)
        return ApiResult.error("Internal server error")
    }
}
