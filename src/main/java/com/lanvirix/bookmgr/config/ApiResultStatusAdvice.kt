/*
 * Copies the code field of any ApiResult body onto the HTTP status just before the body is
 * written, so a controller's returned ApiResult decides the status line. For example, a body with
 * code 404 produces a 404 response. Other body types are returned untouched.
 */
package com.lanvirix.bookmgr.config

import com.lanvirix.bookmgr.template.ApiResult
import org.springframework.core.MethodParameter
import org.springframework.http.MediaType
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.http.server.ServerHttpRequest
import org.springframework.http.server.ServerHttpResponse
import org.springframework.http.server.ServletServerHttpResponse
import org.springframework.web.bind.annotation.RestControllerAdvice
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice

@RestControllerAdvice
class ApiResultStatusAdvice : ResponseBodyAdvice<Any> {

    /**
     * Accepting every return type and converter sends all bodies through beforeBodyWrite, which
     * then filters by type.
     */
    override fun supports(returnType: MethodParameter, converterType: Class<out HttpMessageConverter<*>>): Boolean = true

    override fun beforeBodyWrite(
        body: Any?,
        returnType: MethodParameter,
        selectedContentType: MediaType,
        selectedConverterType: Class<out HttpMessageConverter<*>>,
        request: ServerHttpRequest,
        response: ServerHttpResponse
    ): Any? {
        if (body is ApiResult<*>) {
            (response as ServletServerHttpResponse).servletResponse.status = body.code
        }
        return body
    }
}
