/*
 * Provides the caller's own borrow records and borrow/return actions under /api/borrows. Each
 * handler requires "user", which the aspect's map also grants to admin. The user id always comes
 * from the "userId" request attribute, not from client parameters, so the caller cannot name
 * another user.
 */
package com.lanvirix.bookmgr.controller

import com.lanvirix.bookmgr.annotation.RequireRole
import com.lanvirix.bookmgr.service.BorrowService
import com.lanvirix.bookmgr.template.ApiResult
import com.lanvirix.bookmgr.vo.MyBorrowVo
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestAttribute
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/borrows")
class BorrowController(
    private val borrowService: BorrowService
) {
    /**
     * The attribute binds as optional, but userId!! throws when it is absent, so these handlers
     * rely on every request that passes the role check also having userId set.
     */
    @RequireRole("user")
    @GetMapping("/getall")
    fun getAllMyBorrows(@RequestAttribute(required = false) userId: Long?): ApiResult<List<MyBorrowVo>> =
        borrowService.getAllMyBorrows(userId!!)

    @RequireRole("user")
    @GetMapping("/search")
    fun searchMyBorrows(
        query: String, @RequestAttribute(required = false) userId: Long?
    ): ApiResult<List<MyBorrowVo>> =
        borrowService.searchMyBorrows(query, userId!!)

    /**
     * The client supplies only borrowId, and the service receives it together with the caller's id
     * from the request.
     */
    @RequireRole("user")
    @GetMapping("/getone")
    fun getOneMyBorrow(
        borrowId: Long, @RequestAttribute(required = false) userId: Long?
    ): ApiResult<MyBorrowVo> =
        borrowService.getOneMyBorrow(borrowId, userId!!)

    /**
     * Borrowing is always for the caller, unlike the admin endpoint where the user id is a
     * parameter.
     */
    @RequireRole("user")
    @PostMapping("/borrowbook")
    fun borrowBookForMe(bookId: Long, @RequestAttribute(required = false) userId: Long?): ApiResult<String> =
        borrowService.borrowBookForMe(bookId, userId!!)

    /**
     * Return takes the borrow record id plus the caller's id, mirroring getOneMyBorrow.
     */
    @RequireRole("user")
    @PostMapping("/returnbook")
    fun returnBookForMe(borrowId: Long, @RequestAttribute(required = false) userId: Long?): ApiResult<String> =
        borrowService.returnBookForMe(borrowId, userId!!)
}
