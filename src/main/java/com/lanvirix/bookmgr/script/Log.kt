/*
 * Extension properties giving any object its class's SLF4J logger or the shared AUDIT logger.
 */
package com.lanvirix.bookmgr.script

import org.slf4j.Logger
import org.slf4j.LoggerFactory

val <T : Any> T.log: Logger
    get() = LoggerFactory.getLogger(this.javaClass)

val Any.audit: Logger
    get() = LoggerFactory.getLogger("AUDIT")
