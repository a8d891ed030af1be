package com.lanvirix.bookmgr.entity

import com.baomidou.mybatisplus.annotation.IdType
import com.baomidou.mybatisplus.annotation.TableId
import com.baomidou.mybatisplus.annotation.TableName
import java.util.Date

/**
 * 借阅记录实体。
 */
@TableName("borrow_record")
data class BorrowRecord(
    @TableId(type = IdType.AUTO)
    val id: Long? = null,
    var userId: Long,
    var bookId: Long,
    var borrowTime: Date,
    var returnTime: Date? = null,
    var status: String
)
