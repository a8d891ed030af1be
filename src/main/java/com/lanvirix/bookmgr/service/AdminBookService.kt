/*
 * Admin-side book operations (add, rename, delete and restock), each reporting its outcome as an
 * ApiResult carrying a message string.
 */
package com.lanvirix.bookmgr.service

import com.lanvirix.bookmgr.dto.BookAddDto
import com.lanvirix.bookmgr.dto.BookUpdateDto
import com.lanvirix.bookmgr.template.ApiResult

interface AdminBookService {
    fun addBook(bookAddDto: BookAddDto): ApiResult<String>
    fun updateBook(id: Long, bookUpdateDto: BookUpdateDto): ApiResult<String>
    fun deleteBook(id: Long): ApiResult<String>
    fun updateStock(id: Long, stock: Int): ApiResult<String>
}
