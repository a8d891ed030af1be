/*
 * Admin-side borrow operations: search, fetch and list borrow records as BorrowInfoVo, and borrow
 * or return books by book, user or record id.
 */
package com.lanvirix.bookmgr.service

import com.lanvirix.bookmgr.template.ApiResult
import com.lanvirix.bookmgr.vo.BorrowInfoVo

interface AdminBorrowService {
    fun searchBorrows(query: String): ApiResult<List<BorrowInfoVo>>
    fun getOneBorrow(id: Long): ApiResult<BorrowInfoVo>
    fun getAllBorrows(): ApiResult<List<BorrowInfoVo>>
    fun borrowBook(bookId: Long, userId: Long): ApiResult<String>
    fun returnBook(recordId: Long): ApiResult<String>
}
