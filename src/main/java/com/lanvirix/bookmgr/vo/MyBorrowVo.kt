package com.lanvirix.bookmgr.vo

import com.lanvirix.bookmgr.vo.borrow.BookBorrowVo
import java.util.Date

/**
 * Has the same shape as BorrowInfoVo without the user part. Its defaults allow construction with
 * no arguments, with borrowTime set at creation.
 */
data class MyBorrowVo(
    val id: Long = 0,
    val bookBorrowVo: BookBorrowVo = BookBorrowVo(),
    val borrowTime: Date = Date(),
    val returnTime: Date? = null,
    val status: String = ""
)
