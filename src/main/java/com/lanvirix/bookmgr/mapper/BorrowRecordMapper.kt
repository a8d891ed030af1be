/*
 * MyBatis-Plus mapper exposing inherited generic CRUD queries for BorrowRecord rows.
 */
package com.lanvirix.bookmgr.mapper

import com.baomidou.mybatisplus.core.mapper.BaseMapper
import com.lanvirix.bookmgr.entity.BorrowRecord

import org.apache.ibatis.annotations.Mapper

@Mapper
interface BorrowRecordMapper : BaseMapper<BorrowRecord> {
}
