/*
 * Holds a user's id, username and role; each field has a default, so no arguments are required.
 */
package com.lanvirix.bookmgr.vo.borrow

data class UserBorrowVo(
    val id: Long = 0L,
    val username: String = "",
    val role: String = "",
)
