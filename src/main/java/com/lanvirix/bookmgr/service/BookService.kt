/*
 * Read-only book lookups that search by text, fetch by id or list all books, each wrapped in an
 * ApiResult.
 */
package com.lanvirix.bookmgr.service

import com.lanvirix.bookmgr.entity.Book
import com.lanvirix.bookmgr.template.ApiResult

interface BookService {
    fun searchBook(query: String): ApiResult<List<Book>>
    fun getOneBook(id: Long): ApiResult<Book>
    fun getAllBooks(): ApiResult<List<Book>>
}
