package com.lanvirix.bookmgr.dto

/**
 * 图书更新 DTO。
 */
data class BookUpdateDto(
    val name: String,
    val author: String
)
