/*
 * Wraps an API response in a code, a message and an optional payload. The companion factories each
 * fix the code for one outcome, using HTTP status numbers. Only success carries data; every error
 * factory sets data to null. The fields are var, so they can be changed after creation.
 */
package com.lanvirix.bookmgr.template

/**
 * 统一接口返回结果封装类
 *
 */
data class ApiResult<T>(
    /** 响应状态码 */
    var code: Int,
    /** 响应消息 */
    var message: String,
    /** 响应数据 */
    var data: T?
) {
    /**
     * T is inferred at the call site, so an error result fits wherever a typed ApiResult is
     * expected even though its data is null.
     */
    companion object {
        /**
         * 请求成功返回
         */
        fun <T> success(data: T): ApiResult<T> {
            // The message is always the literal "success" and the code is 200. T is unbounded, so
            // passing null here still yields code 200.
            return ApiResult(200, "success", data)
        }

        /**
         * 服务器错误
         */
        fun <T> error(message: String): ApiResult<T> {
            return ApiResult(500, message, null)
        }

        /**
         * 未登录
         */
        fun <T> unauthorized(message: String): ApiResult<T> {
            return ApiResult(401, message, null)
        }

        /**
         * 权限不足
         */
        fun <T> forbidden(message: String): ApiResult<T> {
            return ApiResult(403, message, null)
        }

        /**
         * 未找到
         */
        fun <T> notFound(message: String): ApiResult<T> {
            return ApiResult(404, message, null)
        }

        /**
         * 冲突
         */
        fun <T> conflict(message: String): ApiResult<T> {
            return ApiResult(409, message, null)
        }

        /**
         * 请求参数错误
         */
        fun <T> badRequest(message: String): ApiResult<T> {
            return ApiResult(400, message, null)
        }
    }
}
