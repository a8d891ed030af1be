/*
 * Holds a book's id, name and author; every field has a default, allowing no-argument
 * construction.
 */
package com.lanvirix.bookmgr.vo.borrow

data class BookBorrowVo(
    val id: Long = 0L,
    val name: String = "",
    val author: String = "",
)
