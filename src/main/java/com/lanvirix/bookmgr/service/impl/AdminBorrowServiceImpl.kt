/*
 * Handles administrator borrow operations over users, books and borrow records: searching and
 * listing records with user and book details, fetching one record, and lending and returning
 * copies. Lookups that don't depend on each other run as coroutines on the IO dispatcher inside
 * runBlocking, so the calling thread waits for both results. Search and listing share
 * buildBorrowVos, which loads each referenced user and book once and joins them to the records in
 * memory. Lending and returning change stock only through conditional updates, and the
 * affected-row count decides between success and conflict.
 */
package com.lanvirix.bookmgr.service.impl

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper
import com.lanvirix.bookmgr.entity.Book
import com.lanvirix.bookmgr.entity.BorrowRecord
import com.lanvirix.bookmgr.entity.User
import com.lanvirix.bookmgr.mapper.BookMapper
import com.lanvirix.bookmgr.mapper.BorrowRecordMapper
import com.lanvirix.bookmgr.mapper.UserMapper
import com.lanvirix.bookmgr.service.AdminBorrowService
import com.lanvirix.bookmgr.template.ApiResult
import com.lanvirix.bookmgr.vo.BorrowInfoVo
import com.lanvirix.bookmgr.vo.borrow.BookBorrowVo
import com.lanvirix.bookmgr.vo.borrow.UserBorrowVo
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class AdminBorrowServiceImpl(
    private val userMapper: UserMapper,
    private val borrowRecordMapper: BorrowRecordMapper,
    private val bookMapper: BookMapper
) : AdminBorrowService {

    /**
     * A record matches when its user's username or role, or its book's name or author, contains
     * the text. For example, if "ann" matches user 3 and book 7, the result is every record with
     * user_id 3 or book_id 7, newest borrow first.
     */
    override fun searchBorrows(query: String): ApiResult<List<BorrowInfoVo>> {
        if (query.isBlank()) return ApiResult.badRequest("Search query cannot be empty")
        val (matchedUserIds, matchedBookIds) = runBlocking {
            val userIdsDeferred = async(Dispatchers.IO) {
                userMapper.selectList(
                    QueryWrapper<User>()
                        .like("username", query)
                        .or()
                        .like("role", query)
                ).map { it.id }
            }
            val bookIdsDeferred = async(Dispatchers.IO) {
                bookMapper.selectList(
                    QueryWrapper<Book>()
                        .like("name", query)
                        .or()
                        .like("author", query)
                ).map { it.id }
            }
            userIdsDeferred.await() to bookIdsDeferred.await()
        }
        // Returning here means the record query below always has at least one non-empty IN list to
        // filter on.
        if (matchedUserIds.isEmpty() && matchedBookIds.isEmpty()) return ApiResult.notFound("No matching borrow records found")
        // Each in() clause is applied only when its list is non-empty, so if only users matched,
        // the condition is just the user_id clause.
        val borrows = borrowRecordMapper.selectList(
            QueryWrapper<BorrowRecord>()
                .`in`(matchedUserIds.isNotEmpty(), "user_id", matchedUserIds)
                .or()
                .`in`(matchedBookIds.isNotEmpty(), "book_id", matchedBookIds)
                .orderByDesc("borrow_time")
        )
        if (borrows.isEmpty()) return ApiResult.notFound("No matching borrow records found")
        // Removing duplicates means a user or book that appears on many records is fetched once.
        val userIds = borrows.map { it.userId }.distinct()
        val bookIds = borrows.map { it.bookId }.distinct()
        val enriched = runBlocking { buildBorrowVos(borrows, userIds, bookIds) }
        return ApiResult.success(enriched)
    }

    override fun getOneBorrow(id: Long): ApiResult<BorrowInfoVo> {
        // A missing user or book gives an empty view object instead of an error, so the record is
        // still returned.
        val borrow = borrowRecordMapper.selectById(id) ?: return ApiResult.notFound("Borrow record not found")
        val user = userMapper.selectById(borrow.userId)
        val book = bookMapper.selectById(borrow.bookId)
        return ApiResult.success(
            BorrowInfoVo(
                id = borrow.id!!,
                bookBorrowVo = book?.let { BookBorrowVo(it.id!!, it.name, it.author) } ?: BookBorrowVo(),
                userBorrowVo = user?.let { UserBorrowVo(it.id!!, it.username, it.role) } ?: UserBorrowVo(),
                borrowTime = borrow.borrowTime,
                returnTime = borrow.returnTime,
                status = borrow.status
            )
        )
    }

    override fun getAllBorrows(): ApiResult<List<BorrowInfoVo>> {
        // A null wrapper loads every record with no filter and no ordering.
        val borrows = borrowRecordMapper.selectList(null)
        if (borrows.isEmpty()) return ApiResult.notFound("No borrow records found")
        val userIds = borrows.map { it.userId }.distinct()
        val bookIds = borrows.map { it.bookId }.distinct()
        val enriched = runBlocking { buildBorrowVos(borrows, userIds, bookIds) }
        return ApiResult.success(enriched)
    }

    override fun borrowBook(bookId: Long, userId: Long): ApiResult<String> {
        // Both lookups run concurrently. The user is checked first, so when both are absent the
        // user error is the one reported.
        val (matchedUser, matchedBook) = runBlocking {
            val userDeferred = async(Dispatchers.IO) { userMapper.selectById(userId) }
            val bookDeferred = async(Dispatchers.IO) { bookMapper.selectById(bookId) }
            userDeferred.await() to bookDeferred.await()
        }
        if (matchedUser == null) return ApiResult.notFound("User does not exist")
        if (matchedBook == null) return ApiResult.notFound("Book does not exist")
        // This check reads stock that may change before the update below. The conditional
        // decrement is what actually prevents lending a copy that isn't there.
        if (matchedBook.stock < 1) return ApiResult.conflict("Book is out of stock")
        // The id is null until the insert assigns one, and the return time stays null while the
        // status is BORROWED.
        val borrow = BorrowRecord(null, userId, bookId, Date(), null, "BORROWED")
        // One statement takes a copy only while one is left, so concurrent borrows cannot share it.
        if (bookMapper.update(UpdateWrapper<Book>().setDecrBy("stock", 1).eq("id", bookId).ge("stock", 1)) == 0) return ApiResult.conflict("Book is out of stock")
        // The record is inserted only after the decrement changed a row.
        borrowRecordMapper.insert(borrow)
        return ApiResult.success("Book borrowed successfully")
    }

    /**
     * The record update and the stock increment commit or roll back together.
     */
    @Transactional
    override fun returnBook(recordId: Long): ApiResult<String> {
        val matchedBorrow = borrowRecordMapper.selectById(recordId) ?: return ApiResult.notFound("Borrow record does not exist")
        // This early check is repeated by the conditional update below, which also catches a
        // return that finishes between the read and the update.
        if (matchedBorrow.status == "RETURNED") return ApiResult.conflict("Book has already been returned")
        val updateBorrow = BorrowRecord(
            matchedBorrow.id,
            matchedBorrow.userId,
            matchedBorrow.bookId,
            matchedBorrow.borrowTime,
            Date(),
            "RETURNED"
        )
        // The book must exist before the record is touched, so a missing book leaves the record
        // BORROWED.
        val matchedBook = bookMapper.selectById(matchedBorrow.bookId) ?: return ApiResult.notFound("Book does not exist")
        // Only the return that changes the record adds the copy back, so concurrent returns add it once.
        if (borrowRecordMapper.update(updateBorrow, QueryWrapper<BorrowRecord>().eq("id", recordId).ne("status", "RETURNED")) == 0) return ApiResult.conflict("Book has already been returned")
        // The increment has no stock condition and adds exactly one copy per successful return.
        bookMapper.update(UpdateWrapper<Book>().setIncrBy("stock", 1).eq("id", matchedBook.id))
        return ApiResult.success("Book returned successfully")
    }

    // Loads the referenced users and books in parallel and maps each record to its view object
    private suspend fun buildBorrowVos(borrows: List<BorrowRecord>, userIds: List<Long>, bookIds: List<Long>): List<BorrowInfoVo> = coroutineScope {
        // Maps are keyed by entity id, so the lookups below match records by userId and bookId. An
        // id with no row simply has no entry.
        val userMapDeferred = async(Dispatchers.IO) {
            userMapper.selectByIds(userIds).associateBy { it.id }
        }
        val bookMapDeferred = async(Dispatchers.IO) {
            bookMapper.selectByIds(bookIds).associateBy { it.id }
        }
        val userMap = userMapDeferred.await()
        val bookMap = bookMapDeferred.await()

        // Mapping keeps the input order, so search results stay newest first.
        borrows.map { b ->
            BorrowInfoVo(
                b.id!!,
                bookMap[b.bookId]?.let { BookBorrowVo(it.id!!, it.name, it.author) } ?: BookBorrowVo(),
                userMap[b.userId]?.let { UserBorrowVo(it.id!!, it.username, it.role) } ?: UserBorrowVo(),
                b.borrowTime, b.returnTime, b.status
            )
        }
    }
}
