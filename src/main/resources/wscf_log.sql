-- The table GlobalJDBCAppender writes, one row a log event.
CREATE TABLE IF NOT EXISTS WSCF_LOG (
    jvm_id VARCHAR(255),
    logger VARCHAR(255),
    event_time TIMESTAMP,
    level VARCHAR(10),
    class_name VARCHAR(255),
    method_name VARCHAR(255),
    line_number INTEGER,
    message TEXT,
    thrown TEXT
);
