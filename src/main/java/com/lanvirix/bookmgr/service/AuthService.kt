/*
 * Credential check that returns the matching User, or null when login fails.
 */
package com.lanvirix.bookmgr.service

import com.lanvirix.bookmgr.dto.UserLoginDto
import com.lanvirix.bookmgr.entity.User

interface AuthService {
    fun login(loginDTO: UserLoginDto): User?
}
