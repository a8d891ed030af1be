/*
 * Verifies a username and password by looking up the user by username, then checking the raw
 * password against the stored hash with the PasswordEncoder. It returns the User on a match and
 * null otherwise, giving the same null whether the name is unknown or the password is wrong.
 */
package com.lanvirix.bookmgr.service.impl

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper
import com.lanvirix.bookmgr.dto.UserLoginDto
import com.lanvirix.bookmgr.entity.User
import com.lanvirix.bookmgr.mapper.UserMapper
import com.lanvirix.bookmgr.service.AuthService

import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Service

@Service
class AuthServiceImpl(private val userMapper: UserMapper, private val passwordEncoder: PasswordEncoder) :
    AuthService {

    override fun login(loginDTO: UserLoginDto): User? {
        val user = userMapper.selectOne(QueryWrapper<User>().eq("username", loginDTO.username))
            ?: run {
                // Hash anyway so unknown usernames take about as long as wrong passwords
                passwordEncoder.encode("dummyHash")
                return null
            }

        // matches encodes the raw input in the same way as the stored hash and compares the two.
        return if (passwordEncoder.matches(loginDTO.password, user.password)) {
            user
        } else {
            null
        }
    }
}
