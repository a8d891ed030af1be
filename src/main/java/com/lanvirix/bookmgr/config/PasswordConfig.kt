/*
 * Supplies the application-wide PasswordEncoder bean, which hashes and checks passwords with
 * Argon2 using Spring Security's 5.8 default parameters.
 */
package com.lanvirix.bookmgr.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.crypto.argon2.Argon2PasswordEncoder
import org.springframework.security.crypto.password.PasswordEncoder

@Configuration
class PasswordConfig {

    @Bean
    fun passwordEncoder(): PasswordEncoder {
        return Argon2PasswordEncoder.defaultsForSpringSecurity_v5_8()
    }
}
