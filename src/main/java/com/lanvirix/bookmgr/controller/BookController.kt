/*
 * Provides read-only book catalogue endpoints under /api/books. None of them carries RequireRole,
 * so the role aspect does not check them. Each handler returns the BookService result as is.
 */
package com.lanvirix.bookmgr.controller

import com.lanvirix.bookmgr.entity.Book
import com.lanvirix.bookmgr.service.BookService
import com.lanvirix.bookmgr.template.ApiResult
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/books")
class BookController(
    private val bookService: BookService
) {

    /**
     * query is a required request parameter, and matching is done entirely in the service.
     */
    @GetMapping("/search")
    fun searchBook(query: String): ApiResult<List<Book>> =
        bookService.searchBook(query)

    @GetMapping("/getone")
    fun getOneBook(id: Long): ApiResult<Book> =
        bookService.getOneBook(id)

    @GetMapping("/getall")
    fun getAllBooks(): ApiResult<List<Book>> =
        bookService.getAllBooks()
}
