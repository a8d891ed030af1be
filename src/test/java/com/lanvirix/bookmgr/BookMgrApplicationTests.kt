/*
 * Exercises the running application end to end through MockMvc, checking each JSON reply and,
 * where it matters, the rows left in MariaDB. Every request goes through call, which takes an
 * expected status, sends an optional bearer token and JSON body, and requires the same number in
 * both the HTTP status and the body's code field. Tests get tokens from login for the seeded
 * accounts, whose password equals the username, and create books over the API with addBook. The
 * book and borrow tables are emptied before each test but user rows are kept, so the three seeded
 * accounts are always there. raceSuccesses fires eight identical requests at once to check that
 * stock changes only once.
 */
package com.lanvirix.bookmgr

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.lanvirix.bookmgr.runner.InitUserRunner
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.DefaultApplicationArguments
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request
import java.util.concurrent.Executors

/** Runs the whole application (filter, aspects, controllers, services, mappers) against MariaDB, in a database of its own. */
@SpringBootTest(properties = ["DB_NAME=bookmgr_test"])
@AutoConfigureMockMvc
class BookMgrApplicationTests {
    @Autowired lateinit var mockMvc: MockMvc
    /**
     * Reads and resets tables directly, outside the API, so the tests can check stock and ids that
     * the replies do not return.
     */
    @Autowired lateinit var jdbc: JdbcTemplate
    @Autowired lateinit var mapper: ObjectMapper

    @BeforeEach
    fun cleanBooksAndBorrows() {
        // Only books and borrow records are cleared; user rows stay, so login and userId keep
        // working across tests and each test starts with no books and no borrows.
        jdbc.execute("TRUNCATE TABLE borrow_record")
        jdbc.execute("TRUNCATE TABLE book")
    }

    /**
     * Asserts the HTTP status first, with the raw body as the failure message, then parses the
     * body and requires its code field to match. Any reply that is not a JSON object with a
     * numeric code therefore fails the test. A null token sends no Authorization header, which
     * makes the request a guest call.
     */
    private fun call(code: Int, method: HttpMethod, url: String, token: String? = null, body: String? = null): JsonNode {
        val req = request(method, url)
        token?.let { req.header("Authorization", "Bearer $it") }
        body?.let { req.contentType(MediaType.APPLICATION_JSON).content(it) }
        val res = mockMvc.perform(req).andReturn().response
        assertEquals(code, res.status, res.contentAsString)
        return mapper.readTree(res.contentAsString).also { assertEquals(code, it["code"].asInt()) }
    }

    private fun get(code: Int, url: String, token: String? = null) = call(code, HttpMethod.GET, url, token)
    private fun post(code: Int, url: String, token: String? = null, body: String? = null) = call(code, HttpMethod.POST, url, token, body)

    /**
     * Asserts a 200 login and returns only data.token, so a failed login stops the test here.
     */
    private fun login(name: String) =
        post(200, "/api/auth/login", body = """{"username":"$name","password":"$name"}""")["data"]["token"].asText()

    /**
     * The add endpoint's reply is not used for the id, so the new row is looked up by name; this
     * relies on book names being unique within a test.
     */
    private fun addBook(admin: String, name: String, author: String, stock: Int): Long {
        post(200, "/api/admin/books/add", admin, """{"name":"$name","author":"$author","stock":$stock}""")
        return jdbc.queryForObject("SELECT id FROM book WHERE name = ?", Long::class.java, name)!!
    }

    /** Sends the same POST from eight threads at once and counts the 200 answers. */
    private fun raceSuccesses(url: String, token: String): Int {
        val pool = Executors.newFixedThreadPool(8)
        try {
            // Each Future.get blocks until its request finishes and rethrows any failure, so only
            // 200 answers are counted and 409 or 404 answers count as losses.
            return List(8) { pool.submit<Int> { mockMvc.perform(request(HttpMethod.POST, url).header("Authorization", "Bearer $token")).andReturn().response.status } }
                .count { it.get() == 200 }
        } finally {
            // Runs even when a get throws, so the eight worker threads are always released.
            pool.shutdown()
        }
    }

    private fun stock(bookId: Long) = jdbc.queryForObject("SELECT stock FROM book WHERE id = ?", Int::class.java, bookId)
    private fun userId(name: String) = jdbc.queryForObject("SELECT id FROM user WHERE username = ?", Long::class.java, name)!!

    @Test
    fun `start seeds the three accounts once`(@Autowired runner: InitUserRunner) {
        // Runs the seeding runner a second time, after startup has already run it; exactly three
        // rows afterwards shows that a repeat run adds no duplicates.
        runner.run(DefaultApplicationArguments())
        val users = jdbc.queryForList("SELECT username, role FROM user ORDER BY username")
            .map { "${it["username"]}:${it["role"]}" }
        assertEquals(listOf("admin:admin", "user01:user", "user02:user"), users)
    }

    @Test
    fun `login gives a token and role, bad credentials 401, logout 200`() {
        val data = post(200, "/api/auth/login", body = """{"username":"admin","password":"admin"}""")["data"]
        assertEquals("admin", data["role"].asText())
        assertTrue(data["token"].asText().isNotBlank())
        // A wrong password and an unknown username both give 401.
        post(401, "/api/auth/login", body = """{"username":"admin","password":"wrong"}""")
        post(401, "/api/auth/login", body = """{"username":"nobody","password":"x"}""")
        // Logout is sent with no token and still answers 200.
        post(200, "/api/auth/logout")
    }

    /**
     * No token and a malformed token both give 401, and a user token on an admin route gives 403.
     * The admin call gets past the role check, and the empty borrow list then answers 404 rather
     * than an empty array.
     */
    @Test
    fun `guarded endpoints need a valid token and a high enough role`() {
        get(401, "/api/borrows/getall")
        get(401, "/api/borrows/getall", "not-a-jwt")
        get(403, "/api/admin/borrows/getall", login("user01"))
        // admin may act as user: past the role check, no records yet
        get(404, "/api/borrows/getall", login("admin"))
    }

    @Test
    fun `guests browse and search books`() {
        val admin = login("admin")
        val dune = addBook(admin, "Dune", "Frank Herbert", 2)
        addBook(admin, "Emma", "Jane Austen", 1)
        assertEquals(2, get(200, "/api/books/getall")["data"].size())
        // The lower-case "austen" matches the author "Jane Austen", so search matches a part of
        // the author and ignores case.
        assertEquals("Emma", get(200, "/api/books/search?query=austen")["data"][0]["name"].asText())
        assertEquals("Dune", get(200, "/api/books/getone?id=$dune")["data"]["name"].asText())
        get(400, "/api/books/search?query= ")
        get(404, "/api/books/search?query=zzz")
        get(400, "/api/books/getone?id=0")
        get(404, "/api/books/getone?id=${dune + 100}")
    }

    @Test
    fun `admin adds, updates, restocks and deletes a book`() {
        val admin = login("admin")
        val id = addBook(admin, "Dune", "Herbert", 2)
        post(200, "/api/admin/books/update?id=$id", admin, """{"name":"","author":"Frank Herbert"}""")
        // Stock is set to 7 outright, not added to the earlier 2.
        post(200, "/api/admin/books/update-stock?id=$id&stock=7", admin)
        assertEquals(mapOf("name" to "Dune", "author" to "Frank Herbert", "stock" to 7),
            jdbc.queryForMap("SELECT name, author, stock FROM book WHERE id = ?", id))
        post(200, "/api/admin/books/delete?id=$id", admin)
        get(404, "/api/books/getone?id=$id")
    }

    @Test
    fun `book rules - duplicate, blank update, bad stock, missing id`() {
        val admin = login("admin")
        val id = addBook(admin, "Dune", "Herbert", 2)
        post(409, "/api/admin/books/add", admin, """{"name":"Dune","author":"Herbert","stock":1}""")
        post(400, "/api/admin/books/update?id=$id", admin, """{"name":" ","author":""}""")
        post(400, "/api/admin/books/update-stock?id=$id&stock=0", admin)
        // id + 1 never exists because this test adds only one book after the truncate.
        post(404, "/api/admin/books/update?id=${id + 1}", admin, """{"name":"X","author":""}""")
        post(404, "/api/admin/books/update-stock?id=${id + 1}&stock=3", admin)
        post(404, "/api/admin/books/delete?id=${id + 1}", admin)
    }

    @Test
    fun `a user borrows, lists, finds and returns own books`() {
        val user = login("user01")
        val book = addBook(login("admin"), "Dune", "Frank Herbert", 2)
        // Borrowing takes one copy, so stock goes from 2 to 1, and returning puts it back to 2.
        post(200, "/api/borrows/borrowbook?bookId=$book", user)
        assertEquals(1, stock(book))
        val record = get(200, "/api/borrows/getall", user)["data"].single()
        assertEquals("Dune", record["bookBorrowVo"]["name"].asText())
        val borrowId = record["id"].asLong()
        assertEquals(borrowId, get(200, "/api/borrows/search?query=herb", user)["data"][0]["id"].asLong())
        assertEquals("BORROWED", get(200, "/api/borrows/getone?borrowId=$borrowId", user)["data"]["status"].asText())
        post(200, "/api/borrows/returnbook?borrowId=$borrowId", user)
        assertEquals(2, stock(book))
        assertEquals("RETURNED", get(200, "/api/borrows/getone?borrowId=$borrowId", user)["data"]["status"].asText())
    }

    @Test
    fun `borrow rules - out of stock, second return, another user's record, blank query`() {
        val user01 = login("user01")
        val user02 = login("user02")
        val book = addBook(login("admin"), "Emma", "Austen", 1)
        post(200, "/api/borrows/borrowbook?bookId=$book", user01)
        // The single copy is already out, so the second borrower gets 409 and stock stays at 0.
        post(409, "/api/borrows/borrowbook?bookId=$book", user02)
        assertEquals(0, stock(book))
        val borrowId = get(200, "/api/borrows/getall", user01)["data"][0]["id"].asLong()
        get(404, "/api/borrows/getone?borrowId=$borrowId", user02)
        // Another user's record is reported as 404, not 403, for both reading and returning.
        post(404, "/api/borrows/returnbook?borrowId=$borrowId", user02)
        get(400, "/api/borrows/search?query=", user01)
        post(200, "/api/borrows/returnbook?borrowId=$borrowId", user01)
        // A record that has already been returned gives 409 and does not raise stock again.
        post(409, "/api/borrows/returnbook?borrowId=$borrowId", user01)
        assertEquals(1, stock(book))
        // borrows and returns sent at the same time take and give back the last copy once
        assertEquals(1, raceSuccesses("/api/borrows/borrowbook?bookId=$book", user01))
        assertEquals(0, stock(book))
        // Ids grow, so the highest id is the record created by the race just above.
        val lastId = jdbc.queryForObject("SELECT MAX(id) FROM borrow_record", Long::class.java)
        assertEquals(1, raceSuccesses("/api/borrows/returnbook?borrowId=$lastId", user01))
        assertEquals(1, stock(book))
    }

    @Test
    fun `admin lends for any user, sees, searches and returns every borrow`() {
        val admin = login("admin")
        val book = addBook(admin, "Dune", "Frank Herbert", 3)
        val walden = addBook(admin, "Walden", "Thoreau", 1)
        // The admin lends on behalf of user02. The record shows that user in userBorrowVo, and a
        // search matches it by username or by author.
        post(200, "/api/admin/borrows/borrowbook?bookId=$book&userId=${userId("user02")}", admin)
        val record = get(200, "/api/admin/borrows/getall", admin)["data"].single()
        assertEquals("user02", record["userBorrowVo"]["username"].asText())
        val id = record["id"].asLong()
        assertEquals(id, get(200, "/api/admin/borrows/search?query=user02", admin)["data"].single()["id"].asLong())
        assertEquals(id, get(200, "/api/admin/borrows/search?query=herbert", admin)["data"].single()["id"].asLong())
        // matches a user or a book that has no borrow records
        get(404, "/api/admin/borrows/search?query=user01", admin)
        get(404, "/api/admin/borrows/search?query=walden", admin)
        assertEquals("Dune", get(200, "/api/admin/borrows/getone?id=$id", admin)["data"]["bookBorrowVo"]["name"].asText())
        post(200, "/api/admin/borrows/returnbook?recordId=$id", admin)
        post(409, "/api/admin/borrows/returnbook?recordId=$id", admin)
        assertEquals(3, stock(book))
        // An unknown userId gives 404.
        post(404, "/api/admin/borrows/borrowbook?bookId=$book&userId=999999", admin)
        // a record whose book was deleted is still shown
        post(200, "/api/admin/books/delete?id=$book", admin)
        // After the book is deleted, the record is still returned with 200, and its book name is
        // an empty string.
        assertTrue(get(200, "/api/admin/borrows/getone?id=$id", admin)["data"]["bookBorrowVo"]["name"].asText().isEmpty())
        // concurrent lends and returns of the last copy count it once
        assertEquals(1, raceSuccesses("/api/admin/borrows/borrowbook?bookId=$walden&userId=${userId("user01")}", admin))
        assertEquals(0, stock(walden))
        val lastId = jdbc.queryForObject("SELECT MAX(id) FROM borrow_record", Long::class.java)
        assertEquals(1, raceSuccesses("/api/admin/borrows/returnbook?recordId=$lastId", admin))
        assertEquals(1, stock(walden))
    }

    @Test
    fun `api docs mark guarded operations with bearer auth and 401 and 403`() {
        // Reads the generated OpenAPI JSON. Guarded operations must require the BearerAuth scheme
        // and list 400, 401, 403 and 500. Public ones carry no security entry and list 400 but not
        // 401 or 403.
        val docs = mapper.readTree(mockMvc.perform(request(HttpMethod.GET, "/v3/api-docs")).andReturn().response.contentAsString)
        assertEquals("bearer", docs["components"]["securitySchemes"]["BearerAuth"]["scheme"].asText())
        val guarded = docs["paths"]["/api/admin/books/add"]["post"]
        assertEquals("BearerAuth", guarded["security"][0].fieldNames().next())
        assertTrue(listOf("400", "401", "403", "500").all { guarded["responses"].has(it) })
        val public = docs["paths"]["/api/books/getall"]["get"]
        assertNull(public["security"])
        assertTrue(public["responses"].has("400") && !public["responses"].has("401") && !public["responses"].has("403"))
        assertEquals(200, mockMvc.perform(request(HttpMethod.GET, "/swagger-ui/index.html")).andReturn().response.status)
    }

    @Test
    fun `audit log names the caller, role and result`() {
        val user = login("user01")
        // Captures the events of the logger named "AUDIT" in memory. It is attached after login,
        // so the login request adds no lines.
        val appender = ListAppender<ILoggingEvent>().apply { start() }
        val audit = LoggerFactory.getLogger("AUDIT") as Logger
        audit.addAppender(appender)
        try {
            get(404, "/api/borrows/getall", user)
            get(403, "/api/admin/borrows/getall", user)
        } finally {
            // Detached in finally, so a failing call does not leave the appender on the shared
            // logger.
            audit.detachAppender(appender)
        }
        val lines = appender.list.map { it.formattedMessage }
        val id = userId("user01")
        // MockMvc requests come from 127.0.0.1. The controller line carries the user, the id from
        // the user table, the role, the IP and the method name.
        assertTrue(lines.any { it.startsWith("event=CTRL | user=user01 | userId=$id | role=user | ip=127.0.0.1") && "op=BorrowController.getAllMyBorrows" in it }, lines.joinToString("\n"))
        // The service line reports SUCCESS even though the reply was 404; the status appears only
        // in the summary.
        assertTrue(lines.any { it.startsWith("event=SVC | user=user01 | userId=$id") && "result=SUCCESS | summary=[code=404" in it }, lines.joinToString("\n"))
        // The 403 is logged as denied, together with the role that was required and the caller's
        // actual role.
        assertTrue(lines.any { it.startsWith("event=CTRL | user=user01") && "result=denied | required=admin | actual=user" in it }, lines.joinToString("\n"))
    }
}
