-- Stand-in for the BPM database (outside this module): the four tables that TaskServiceImpl reads,
-- in the schema that ds.bpmdba.user names. The group tasks match the BPM server stand-in's data
-- (stubs/bpmserver/instances.json): task 1002 and 2003 belong to group 11, which has members;
-- task 2004 belongs to group 12, which has none.
CREATE SCHEMA BPMDBA;

CREATE TABLE BPMDBA.LSW_USR_XREF (USER_ID INT PRIMARY KEY, USER_NAME VARCHAR(64), FULL_NAME VARCHAR(64));
CREATE TABLE BPMDBA.LSW_USR_GRP_XREF (GROUP_ID INT PRIMARY KEY, GROUP_NAME VARCHAR(64));
CREATE TABLE BPMDBA.LSW_USR_GRP_MEM_XREF (USER_ID INT, GROUP_ID INT);
CREATE TABLE BPMDBA.LSW_TASK (TASK_ID INT PRIMARY KEY, GROUP_ID INT);

INSERT INTO BPMDBA.LSW_USR_XREF VALUES (1, 'zhangsan', '张三'), (2, 'lisi', '李四'), (3, 'wangwu', '王五');
INSERT INTO BPMDBA.LSW_USR_GRP_XREF VALUES (11, '财务组'), (12, '人事组');
INSERT INTO BPMDBA.LSW_USR_GRP_MEM_XREF VALUES (1, 11), (2, 11);
INSERT INTO BPMDBA.LSW_TASK VALUES (1002, 11), (2003, 11), (2004, 12);
