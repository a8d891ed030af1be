package com.lanvirix.bookmgr.entity

import com.baomidou.mybatisplus.annotation.IdType
import com.baomidou.mybatisplus.annotation.TableId
import com.baomidou.mybatisplus.annotation.TableName

/**
 * 图书实体。
 */
@TableName("book")
data class Book(
    @TableId(type = IdType.AUTO)
    val id: Long? = null,
    var name: String,
    var author: String,
    var stock: Int
)
