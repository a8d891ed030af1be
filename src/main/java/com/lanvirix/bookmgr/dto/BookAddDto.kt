package com.lanvirix.bookmgr.dto

import jakarta.validation.constraints.Min
import jakarta.validation.constraints.NotBlank

/**
 * 图书新增 DTO。
 */
class BookAddDto(
    @field:NotBlank val name: String,
    @field:NotBlank val author: String,
    @field:Min(1) val stock: Int
)
