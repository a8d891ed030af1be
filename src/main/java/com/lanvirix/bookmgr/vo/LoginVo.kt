/*
 * Holds a token together with a username and role. All three are required.
 */
package com.lanvirix.bookmgr.vo

data class LoginVo(
    val token: String,
    val username: String,
    val role: String
)
