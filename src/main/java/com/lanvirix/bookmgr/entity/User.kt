package com.lanvirix.bookmgr.entity

import com.baomidou.mybatisplus.annotation.IdType
import com.baomidou.mybatisplus.annotation.TableId
import com.baomidou.mybatisplus.annotation.TableName

/**
 * 用户实体。
 */
@TableName("user")
data class User(
    @TableId(type = IdType.AUTO)
    val id: Long? = null,
    var username: String,
    var password: String,
    var role: String
)
