/*
 * Serves a user's borrow records and the borrow and return actions, reading and writing through
 * the book and borrow-record mappers. The list and search calls load the user's records newest
 * first, then fetch every referenced book in one batch inside buildMyBorrowVos and join the books
 * by id. A missing book becomes an empty BookBorrowVo. Borrowing and returning each run in a
 * transaction, and a conditional update's affected-row count decides between success and a
 * conflict.
 */
package com.lanvirix.bookmgr.service.impl

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper
import com.lanvirix.bookmgr.entity.Book
import com.lanvirix.bookmgr.entity.BorrowRecord
import com.lanvirix.bookmgr.mapper.BookMapper
import com.lanvirix.bookmgr.mapper.BorrowRecordMapper
import com.lanvirix.bookmgr.service.BorrowService
import com.lanvirix.bookmgr.template.ApiResult
import com.lanvirix.bookmgr.vo.MyBorrowVo
import com.lanvirix.bookmgr.vo.borrow.BookBorrowVo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.Date

@Service
class BorrowServiceImpl(
    private val borrowRecordMapper: BorrowRecordMapper,
    private val bookMapper: BookMapper
) : BorrowService {
    override fun getAllMyBorrows(userId: Long): ApiResult<List<MyBorrowVo>> {
        val borrows = borrowRecordMapper.selectList(
            QueryWrapper<BorrowRecord>()
                .eq("user_id", userId)
                .orderByDesc("borrow_time")
        )
        // A user with no records gets not found rather than a success with an empty list.
        if (borrows.isEmpty()) {
            return ApiResult.notFound("No borrow records found")
        }
        // 一次性查出所有相关的书籍，转为Map，避免循环查库
        val bookIds = borrows.map { it.bookId }.distinct()
        // runBlocking holds the request thread until the batch book lookup ends, and distinct
        // keeps repeated book ids out of that query.
        val result = runBlocking { buildMyBorrowVos(borrows, bookIds) }
        return ApiResult.success(result)
    }

    override fun searchMyBorrows(
        query: String,
        userId: Long
    ): ApiResult<List<MyBorrowVo>> {
        if (query.isBlank()) {
            return ApiResult.badRequest("Search query cannot be empty")
        }
        // This matches books by name or author across all books, with no user filter, and the
        // borrow query below then narrows the result to this user's records.
        val matchedBooks = bookMapper.selectList(
            QueryWrapper<Book>().like("name", query).or().like("author", query)
        )
        val matchedBookIds = matchedBooks.map { it.id }
        // Both empty cases, no matching book and no matching borrow, give the same not-found
        // message.
        if (matchedBookIds.isEmpty()) {
            return ApiResult.notFound("No matching borrow records found")
        }
        val borrows = borrowRecordMapper.selectList(
            QueryWrapper<BorrowRecord>()
                .eq("user_id", userId)
                .`in`("book_id", matchedBookIds)
                .orderByDesc("borrow_time")
        )
        if (borrows.isEmpty()) {
            return ApiResult.notFound("No matching borrow records found")
        }
        // 同getAllMyBorrows一样，在IO调度器上查询书籍数据
        val bookIds = borrows.map { it.bookId }.distinct()
        val result = runBlocking { buildMyBorrowVos(borrows, bookIds) }
        return ApiResult.success(result)
    }

    override fun getOneMyBorrow(
        borrowId: Long,
        userId: Long
    ): ApiResult<MyBorrowVo> {
        val borrow = borrowRecordMapper.selectById(borrowId)
            ?: return ApiResult.notFound("Borrow record not found")
        // Another user's record gets the same answer as a missing one.
        if (borrow.userId != userId) {
            return ApiResult.notFound("Borrow record not found")
        }
        val book = bookMapper.selectById(borrow.bookId)
        // book为空时赋默认值，和列表返回保持一致
        return ApiResult.success(
            MyBorrowVo(
                id = borrow.id!!,
                bookBorrowVo = book?.let { BookBorrowVo(it.id!!, it.name, it.author) } ?: BookBorrowVo(),
                borrowTime = borrow.borrowTime,
                returnTime = borrow.returnTime,
                status = borrow.status
            )
        )
    }

    @Transactional
    override fun borrowBookForMe(
        bookId: Long,
        userId: Long
    ): ApiResult<String> {
        val matchedBook = bookMapper.selectById(bookId) ?: return ApiResult.notFound("Book does not exist")
        // This early check only gives a quick reply, and the conditional decrement below still
        // decides the outcome.
        if (matchedBook.stock < 1) return ApiResult.conflict("Book is out of stock")
        
        val borrow = BorrowRecord(userId = userId, bookId = bookId, borrowTime = Date(), status = "BORROWED")
        // One statement takes a copy only while one is left, so the stock never goes negative and
        // concurrent borrows cannot share the last copy. For example, 3 becomes 2.
        if (bookMapper.update(UpdateWrapper<Book>().setDecrBy("stock", 1).eq("id", bookId).ge("stock", 1)) == 0) return ApiResult.conflict("Book is out of stock")
        // The record is written only after a copy has been taken, so a rejected borrow leaves no
        // record.
        borrowRecordMapper.insert(borrow)
        
        return ApiResult.success("Book borrowed successfully")
    }

    @Transactional
    override fun returnBookForMe(
        borrowId: Long,
        userId: Long
    ): ApiResult<String> {
        val matchedBorrow = borrowRecordMapper.selectById(borrowId) ?: return ApiResult.notFound("Borrow record does not exist")
        if (matchedBorrow.userId != userId) return ApiResult.notFound("Borrow record does not exist")
        // Only a non-RETURNED record gets past here, and only the return that changes the record
        // below adds stock, so a second return of the same record cannot add stock twice.
        if (matchedBorrow.status == "RETURNED") return ApiResult.conflict("Book has already been returned")

        // Every field of the fetched record is copied, with returnTime set to now and status set
        // to RETURNED.
        val borrow = BorrowRecord(
            id = matchedBorrow.id,
            userId = matchedBorrow.userId,
            bookId = matchedBorrow.bookId,
            borrowTime = matchedBorrow.borrowTime,
            returnTime = Date(),
            status = "RETURNED"
        )
        
        // If the book row is gone, the call stops before the record is changed.
        val matchedBook = bookMapper.selectById(matchedBorrow.bookId) ?: return ApiResult.notFound("Book does not exist")
        // The ne condition makes this update the real guard. If a concurrent return has already
        // marked the record, no row changes and the stock is left alone.
        if (borrowRecordMapper.update(borrow, QueryWrapper<BorrowRecord>().eq("id", borrowId).ne("status", "RETURNED")) == 0) return ApiResult.conflict("Book has already been returned")
        // Adds one copy back, for example 0 becomes 1, and the row count is not checked.
        bookMapper.update(UpdateWrapper<Book>().setIncrBy("stock", 1).eq("id", matchedBook.id))
        
        return ApiResult.success("Book returned successfully")
    }

    private suspend fun buildMyBorrowVos(
        borrows: List<BorrowRecord>,
        bookIds: List<Long>
    ): List<MyBorrowVo> = coroutineScope {
        // Starting async on the IO dispatcher and awaiting at once moves the batch query onto an
        // IO thread, while nothing else runs alongside it.
        val bookMap = async(Dispatchers.IO) {
            bookMapper.selectByIds(bookIds).associateBy { it.id }
        }.await()
        
        // The borrow order is kept, newest first, and borrow.id!! expects every loaded record to
        // carry an id.
        borrows.map { borrow ->
            MyBorrowVo(
                id = borrow.id!!,
                bookBorrowVo = bookMap[borrow.bookId]?.let { BookBorrowVo(it.id!!, it.name, it.author) } ?: BookBorrowVo(),
                borrowTime = borrow.borrowTime,
                returnTime = borrow.returnTime,
                status = borrow.status
            )
        }
    }
}
