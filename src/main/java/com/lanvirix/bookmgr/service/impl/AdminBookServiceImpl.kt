/*
 * Implements admin book edits on top of BookMapper. Writes are guarded by existence checks and,
 * for add and rename, by a name-plus-author uniqueness check. Both addBook and updateBook call
 * isBookDuplicate, which counts rows sharing the same name and author; the update passes its own
 * id so a book is never counted as its own duplicate. Updates rebuild a full Book from the stored
 * row, so any field the caller leaves out keeps its old value.
 */
package com.lanvirix.bookmgr.service.impl

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper
import com.lanvirix.bookmgr.dto.BookAddDto
import com.lanvirix.bookmgr.dto.BookUpdateDto
import com.lanvirix.bookmgr.entity.Book
import com.lanvirix.bookmgr.mapper.BookMapper
import com.lanvirix.bookmgr.service.AdminBookService
import com.lanvirix.bookmgr.template.ApiResult

import org.springframework.stereotype.Service

@Service
class AdminBookServiceImpl(private val bookMapper: BookMapper) : AdminBookService {

    override fun addBook(bookAddDto: BookAddDto): ApiResult<String> {
        // The id is left null so the insert can fill it in.
        val book = Book(null, bookAddDto.name, bookAddDto.author, bookAddDto.stock)

        if (isBookDuplicate(book)) {
            return ApiResult.conflict("Book already exists, please update the stock instead")
        }

        bookMapper.insert(book)
        return ApiResult.success("Book added successfully")
    }

    override fun updateBook(id: Long, bookUpdateDto: BookUpdateDto): ApiResult<String> {
        if (bookUpdateDto.name.isBlank() && bookUpdateDto.author.isBlank()) {
            return ApiResult.badRequest("At least one of name or author must be provided")
        }

        val existing = bookMapper.selectById(id)
            ?: return ApiResult.notFound("Book does not exist")

        // A blank field means it was omitted: for example, name "" with author "Smith" keeps the
        // old name and sets the author to Smith, while stock always stays as stored.
        val book = Book(
            id,
            bookUpdateDto.name.ifBlank { existing.name },
            bookUpdateDto.author.ifBlank { existing.author },
            existing.stock
        )

        // Passing the book's own id excludes it, so saving a book with its current name and author
        // is not a conflict.
        if (isBookDuplicate(book, book.id)) {
            return ApiResult.conflict("Book already exists, please update the stock instead")
        }

        bookMapper.updateById(book)
        return ApiResult.success("Book updated successfully")
    }

    override fun deleteBook(id: Long): ApiResult<String> {
        bookMapper.selectById(id) ?: return ApiResult.notFound("Book does not exist")
        bookMapper.deleteById(id)
        return ApiResult.success("Book deleted successfully")
    }

    override fun updateStock(id: Long, stock: Int): ApiResult<String> {
        // Zero is rejected as well, so this method can only set stock to one or more.
        if (stock <= 0) {
            return ApiResult.badRequest("Stock must be greater than zero")
        }

        val existing = bookMapper.selectById(id)
            ?: return ApiResult.notFound("Book does not exist")

        val book = Book(id, existing.name, existing.author, stock)
        bookMapper.updateById(book)
        return ApiResult.success("Book updated successfully")
    }

    // Checks for another book with the same name and author, ignoring the book with excludeId
    private fun isBookDuplicate(book: Book, excludeId: Long? = null): Boolean {
        val wrapper = QueryWrapper<Book>()
            .eq("name", book.name)
            .eq("author", book.author)
        if (excludeId != null) {
            wrapper.ne("id", excludeId)
        }
        return bookMapper.selectCount(wrapper) > 0
    }
}
