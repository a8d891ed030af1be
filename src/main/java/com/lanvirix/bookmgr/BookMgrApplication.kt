package com.lanvirix.bookmgr

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

/**
 * Component scanning starts here and covers com.lanvirix.bookmgr and all its subpackages.
 */
@SpringBootApplication
class BookMgrApplication

fun main(args: Array<String>) {
    runApplication<BookMgrApplication>(*args)
}
