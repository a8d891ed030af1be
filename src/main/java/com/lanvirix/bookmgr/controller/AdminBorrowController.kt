/*
 * Provides admin-only access to borrow records under /api/admin/borrows: search, single lookup,
 * full listing, and borrowing or returning on behalf of any user. Every handler requires the admin
 * role, and AdminBorrowService does the work.
 */
package com.lanvirix.bookmgr.controller

import com.lanvirix.bookmgr.annotation.RequireRole
import com.lanvirix.bookmgr.service.AdminBorrowService
import com.lanvirix.bookmgr.template.ApiResult
import com.lanvirix.bookmgr.vo.BorrowInfoVo
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/admin/borrows")
class AdminBorrowController(
    private val adminBorrowService: AdminBorrowService
) {
    @RequireRole("admin")
    @GetMapping("/search")
    fun searchBorrows(query: String): ApiResult<List<BorrowInfoVo>> =
        adminBorrowService.searchBorrows(query)

    @RequireRole("admin")
    @GetMapping("/getone")
    fun getOneBorrow(id: Long): ApiResult<BorrowInfoVo> =
        adminBorrowService.getOneBorrow(id)

    @RequireRole("admin")
    @GetMapping("/getall")
    fun getAllBorrows(): ApiResult<List<BorrowInfoVo>> = adminBorrowService.getAllBorrows()

    /**
     * Unlike the user endpoint, the admin names the borrowing user explicitly through the userId
     * parameter instead of it being taken from the request attribute.
     */
    @RequireRole("admin")
    @PostMapping("/borrowbook")
    fun borrowBook(bookId: Long, userId: Long): ApiResult<String> =
        adminBorrowService.borrowBook(bookId, userId)

    /**
     * A return is identified by the borrow record id, not by book id.
     */
    @RequireRole("admin")
    @PostMapping("/returnbook")
    fun returnBook(recordId: Long): ApiResult<String> = adminBorrowService.returnBook(recordId)
}
