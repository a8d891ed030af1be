/*
 * Borrow operations for a single user: each method takes that user's id alongside its other
 * arguments and lists, searches, fetches, borrows or returns records shown as MyBorrowVo.
 */
package com.lanvirix.bookmgr.service

import com.lanvirix.bookmgr.template.ApiResult
import com.lanvirix.bookmgr.vo.MyBorrowVo

interface BorrowService {
    fun getAllMyBorrows(userId: Long): ApiResult<List<MyBorrowVo>>
    fun searchMyBorrows(query: String, userId: Long): ApiResult<List<MyBorrowVo>>
    fun getOneMyBorrow(borrowId: Long, userId: Long): ApiResult<MyBorrowVo>
    fun borrowBookForMe(bookId: Long, userId: Long): ApiResult<String>
    fun returnBookForMe(borrowId: Long, userId: Long): ApiResult<String>
}
