/*
 * Signs and verifies HMAC JWTs that carry a username subject plus role and userId claims. Tokens
 * expire expiration milliseconds after issue. The key is built once at construction, so with no
 * configured secret a random key is made per startup and tokens from before a restart stop
 * verifying. parseToken turns bad, expired or malformed tokens into null instead of throwing.
 */
package com.lanvirix.bookmgr.config

import com.lanvirix.bookmgr.script.log
import io.jsonwebtoken.Claims
import io.jsonwebtoken.JwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import javax.crypto.SecretKey

@Component
class JwtUtils(
    @Value("\${jwt.secret}") private val configuredSecret: String,
    @Value("\${jwt.expiration}") private val expiration: Long
) {
    private val secretKey: SecretKey = if (configuredSecret.isNotBlank()) {
        // SHA-256 turns a secret of any length into 32 bytes, enough for an HMAC-SHA256 key, so
        // short secrets are still accepted.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(configuredSecret.toByteArray(Charsets.UTF_8))
        Keys.hmacShaKeyFor(hash)
    } else {
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        val generated = Base64.getEncoder().encodeToString(bytes)
        log.warn("JWT secret not configured, auto-generated a random key")
        log.warn("Set JWT_SECRET env var to persist across restarts")
        // 64 random bytes Base64-encode to 88 characters, giving an 88-byte key.
        Keys.hmacShaKeyFor(generated.toByteArray(Charsets.UTF_8))
    }

    fun generateToken(username: String, role: String, userId: Long): String {
        val claims = Jwts.claims()
            .add("role", role)
            .add("userId", userId)
            .build()
        return Jwts.builder()
            .claims(claims)
            .subject(username)
            .issuedAt(Date())
            .expiration(Date(System.currentTimeMillis() + expiration))
            .signWith(secretKey)
            .compact()
    }

    fun parseToken(token: String): Claims? {
        return try {
            Jwts.parser()
                .verifyWith(secretKey)
                .build()
                .parseSignedClaims(token)
                .payload
        } catch (e: JwtException) {
            log.error("[JWT] parse failed: {}", e.message)
            null
        } catch (e: IllegalArgumentException) {
            log.error("[JWT] parse failed: illegal argument")
            null
        }
    }
}
