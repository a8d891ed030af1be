/*
 * Carries one borrow record joined with its book and user views. Every field has a default, so it
 * can be built with no arguments.
 */
package com.lanvirix.bookmgr.vo

import com.lanvirix.bookmgr.vo.borrow.BookBorrowVo
import com.lanvirix.bookmgr.vo.borrow.UserBorrowVo
import java.util.Date

data class BorrowInfoVo(
    val id: Long = 0,
    val bookBorrowVo: BookBorrowVo = BookBorrowVo(),
    val userBorrowVo: UserBorrowVo = UserBorrowVo(),
    val borrowTime:Date = Date(),
    val returnTime:Date? = null,
    val status: String = ""
)
