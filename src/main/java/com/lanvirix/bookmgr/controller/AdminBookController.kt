/*
 * Provides the book-changing endpoints under /api/admin/books. Each handler carries
 * RequireRole("admin"), so only the admin role reaches AdminBookService. Each handler returns the
 * service's ApiResult unchanged.
 */
package com.lanvirix.bookmgr.controller

import com.lanvirix.bookmgr.annotation.RequireRole
import com.lanvirix.bookmgr.dto.BookAddDto
import com.lanvirix.bookmgr.dto.BookUpdateDto
import com.lanvirix.bookmgr.service.AdminBookService
import com.lanvirix.bookmgr.template.ApiResult
import jakarta.validation.Valid
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/admin/books")
class AdminBookController(
    private val adminBookService: AdminBookService
) {
    @RequireRole("admin")
    @PostMapping("/add")
    fun addBook(@Valid @RequestBody bookAddDto: BookAddDto): ApiResult<String> =
        adminBookService.addBook(bookAddDto)

    /**
     * The id comes from a request parameter, while the validated JSON body carries the new field
     * values.
     */
    @RequireRole("admin")
    @PostMapping("/update")
    fun updateBook(
        id: Long, @Valid @RequestBody bookUpdateDto: BookUpdateDto
    ): ApiResult<String> =
        adminBookService.updateBook(id, bookUpdateDto)

    /**
     * Deletion takes only the id as a request parameter and no body.
     */
    @RequireRole("admin")
    @PostMapping("/delete")
    fun deleteBook(id: Long): ApiResult<String> = adminBookService.deleteBook(id)

    /**
     * Both id and stock are plain request parameters; any limit on the stock value is applied by
     * the service.
     */
    @RequireRole("admin")
    @PostMapping("/update-stock")
    fun updateStock(
        id: Long, stock: Int
    ): ApiResult<String> =
        adminBookService.updateStock(id, stock)
}
