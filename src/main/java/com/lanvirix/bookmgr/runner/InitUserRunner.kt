/*
 * Seeds three fixed accounts at startup. As an ApplicationRunner, it runs once the Spring context
 * is ready, looks up admin, user01 and user02 by username, and inserts only those that are
 * missing. Passwords come from the init.* properties and are stored only after passing through the
 * PasswordEncoder. Rows that already exist are left untouched, so changing a configured password
 * later does not change an account that was already seeded.
 */
package com.lanvirix.bookmgr.runner

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper
import com.lanvirix.bookmgr.entity.User
import com.lanvirix.bookmgr.mapper.UserMapper
import com.lanvirix.bookmgr.script.log

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.ApplicationArguments
import org.springframework.boot.ApplicationRunner
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

@Component
class InitUserRunner(
    val passwordEncoder: PasswordEncoder,
    val userMapper: UserMapper,
    @Value("\${init.admin-password}") val adminPassword: String,
    @Value("\${init.user01-password}") val user01Password: String,
    @Value("\${init.user02-password}") val user02Password: String
) : ApplicationRunner {

    /**
     * The three lookups and inserts share one transaction, so a failed insert rolls back any
     * account created earlier in the same run.
     */
    @Transactional
    override fun run(args: ApplicationArguments) {
        log.info("[InitUser] starting")
        // selectOne gives null when no row matches, but it throws if more than one row has this
        // username.
        val existsAdmin = userMapper.selectOne(QueryWrapper<User>().eq("username", "admin"))
        if (existsAdmin == null) {
            log.info("[InitUser] admin not found, creating")
            insertAdmin()
        }
        val existsUser01 = userMapper.selectOne(QueryWrapper<User>().eq("username", "user01"))
        if (existsUser01 == null) {
            log.info("[InitUser] user01 not found, creating")
            insertUser01()
        }
        val existsUser02 = userMapper.selectOne(QueryWrapper<User>().eq("username", "user02"))
        if (existsUser02 == null) {
            log.info("[InitUser] user02 not found, creating")
            insertUser02()
        }
        log.info("[InitUser] completed")
    }

    fun insertAdmin() {
        // The !! asserts that the encoder returned a non-null hash, because the User constructor
        // needs a non-null password.
        val password = passwordEncoder.encode(adminPassword)!!
        val user = User(null, "admin", password, "admin")
        userMapper.insert(user)
    }

    fun insertUser01() {
        val password = passwordEncoder.encode(user01Password)!!
        val user = User(null, "user01", password, "user")
        userMapper.insert(user)
    }

    fun insertUser02() {
        val password = passwordEncoder.encode(user02Password)!!
        val user = User(null, "user02", password, "user")
        userMapper.insert(user)
    }
}
