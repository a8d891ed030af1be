/*
 * Handles login and logout under /api/auth. Login passes the credentials to AuthService, and a
 * returned user is turned into a token holding username, role and id, which is sent back with the
 * username and role.
 */
package com.lanvirix.bookmgr.controller

import com.lanvirix.bookmgr.config.JwtUtils
import com.lanvirix.bookmgr.dto.UserLoginDto
import com.lanvirix.bookmgr.service.AuthService
import com.lanvirix.bookmgr.template.ApiResult
import com.lanvirix.bookmgr.vo.LoginVo
import jakarta.validation.Valid
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/auth")
class AuthController(
    val authService: AuthService,
    private val jwtUtils: JwtUtils
) {

    @PostMapping("/login")
    fun login(@Valid @RequestBody loginDTO: UserLoginDto): ApiResult<LoginVo> {
        // A null from AuthService.login means the credentials did not match and leads to the
        // unauthorized result below.
        authService.login(loginDTO)?.let { user ->
            val token = jwtUtils.generateToken(user.username, user.role, user.id!!)
            return ApiResult.success(LoginVo(token, user.username, user.role))
        }

        return ApiResult.unauthorized("Incorrect username or password")
    }

    /**
     * Returns success without reading or changing any state, so a token issued earlier is
     * unaffected by this call.
     */
    @PostMapping("/logout")
    fun logout(): ApiResult<String> {
        // 后端无需处理
        return ApiResult.success("logout successfully")
    }
}
