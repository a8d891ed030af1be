package com.lanvirix.bookmgr.dto

import jakarta.validation.constraints.NotBlank

/**
 * 登录请求 DTO。
 */
data class UserLoginDto(
    @field:NotBlank(message = "username is required")
    val username: String?,
    @field:NotBlank(message = "password is required")
    val password: String?
)
