CREATE TABLE IF NOT EXISTS `user` (
    id       BIGINT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(64)  NOT NULL,
    password VARCHAR(255) NOT NULL,
    role     VARCHAR(16)  NOT NULL
);

CREATE TABLE IF NOT EXISTS book (
    id     BIGINT AUTO_INCREMENT PRIMARY KEY,
    name   VARCHAR(255) NOT NULL,
    author VARCHAR(255) NOT NULL,
    stock  INT          NOT NULL
);

CREATE TABLE IF NOT EXISTS borrow_record (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id     BIGINT      NOT NULL,
    book_id     BIGINT      NOT NULL,
    borrow_time DATETIME    NOT NULL,
    return_time DATETIME    NULL,
    status      VARCHAR(16) NOT NULL
);
