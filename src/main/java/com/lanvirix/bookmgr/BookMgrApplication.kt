package com.lanvirix.bookmgr

import org.springframework.boot.autoconfigure.SpringBootApplication

/**
 * Component scanning starts here and covers com.lanvirix.bookmgr and all its subpackages.
 */
@SpringBootApplication
class BookMgrApplication
