/*
 * Serves read-only book queries from BookMapper, turning blank queries and ids below one into
 * bad-request results and empty lookups into not-found results.
 */
package com.lanvirix.bookmgr.service.impl

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper
import com.lanvirix.bookmgr.entity.Book
import com.lanvirix.bookmgr.mapper.BookMapper
import com.lanvirix.bookmgr.service.BookService
import com.lanvirix.bookmgr.template.ApiResult

import org.springframework.stereotype.Service

@Service
class BookServiceImpl(private val bookMapper: BookMapper) : BookService {

    override fun searchBook(query: String): ApiResult<List<Book>> {
        if (query.isBlank()) {
            return ApiResult.badRequest("Search query cannot be empty")
        }

        // Substring match on either column: the query "war" finds a book named "Cold war" or any
        // book whose author contains war.
        val result = bookMapper.selectList(
            QueryWrapper<Book>()
                .like("name", query)
                .or()
                .like("author", query)
        )

        // An empty match set is reported as not found rather than as a success with an empty list.
        if (result.isEmpty()) {
            return ApiResult.notFound("No matching books found")
        }

        return ApiResult.success(result)
    }

    override fun getOneBook(id: Long): ApiResult<Book> {
        if (id < 1) {
            return ApiResult.badRequest("Invalid book ID")
        }

        val result = bookMapper.selectOne(QueryWrapper<Book>().eq("id", id))
            ?: return ApiResult.notFound("Book not found")

        return ApiResult.success(result)
    }

    override fun getAllBooks(): ApiResult<List<Book>> {
        // A null wrapper selects every row; unlike search, an empty table still returns success
        // with an empty list.
        val books = bookMapper.selectList(null)
        return ApiResult.success(books)
    }
}
