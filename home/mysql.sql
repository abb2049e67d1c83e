-- Run once as MariaDB's root: mysql < home/mysql.sql
-- dbcp is the PRIMARY database, which holds the details of the secondary pools; wic is the
-- database of the WIC pool. Passwords are stored Base64-encoded.
CREATE DATABASE IF NOT EXISTS dbcp;
CREATE DATABASE IF NOT EXISTS wic;
CREATE USER IF NOT EXISTS 'dbcp'@'localhost' IDENTIFIED BY 'dbcp';
GRANT ALL PRIVILEGES ON dbcp.* TO 'dbcp'@'localhost';
GRANT ALL PRIVILEGES ON wic.* TO 'dbcp'@'localhost';

USE dbcp;

CREATE TABLE IF NOT EXISTS CONNECTION_DETAILS (
    POOL_NAME VARCHAR(64) NOT NULL PRIMARY KEY,
    SERVER_DOMAIN VARCHAR(255),
    DB_PORT INT,
    DB_NAME VARCHAR(255),
    DB_USER_NAME VARCHAR(64),
    DB_PASSWORDD VARCHAR(255),
    MAX_CONNECTIONS INT,
    MAX_WAIT_TIME INT,
    DB_TYPE VARCHAR(20),
    MAX_IDLE_TIME INT
);

-- IMDerby is an embedded Derby database, created under the app home on first use.
REPLACE INTO CONNECTION_DETAILS VALUES
    ('WIC', 'localhost', 3306, 'wic', 'dbcp', 'ZGJjcA==', 10, 10000, 'MySQL', 300),
    ('IMDerby', 'localhost', 0, 'IMDerby;create=true', 'app', 'YXBw', 10, 10000, 'DERBY', 300);

DROP PROCEDURE IF EXISTS GET_CONNECTION_DETAILS;
DELIMITER //
CREATE PROCEDURE GET_CONNECTION_DETAILS(IN P_POOL_NAME VARCHAR(64))
BEGIN
    SELECT SERVER_DOMAIN, DB_PORT, DB_NAME, DB_USER_NAME, DB_PASSWORDD, MAX_CONNECTIONS,
           MAX_WAIT_TIME, DB_TYPE, MAX_IDLE_TIME
    FROM CONNECTION_DETAILS WHERE POOL_NAME = P_POOL_NAME;
END //
DELIMITER ;
