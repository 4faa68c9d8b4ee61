CREATE TABLE t_fr_manual_tplgroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fisleaf CHAR(1));
INSERT INTO t_fr_manual_tplgroup VALUES (1, 'G01', '费用类', '0'), (2, 'G0101', '差旅费', '1'), (3, 'G0102', '办公费', '1'), (4, 'G0103', '会议费', '1');
