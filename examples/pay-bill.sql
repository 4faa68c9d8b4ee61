create table t_fr_glrrecbill (fid bigint, fbillno varchar(50));
create table t_fr_glrreccaventry (fid bigint, fsourcebillno varchar(50));
insert into t_fr_glrrecbill values (1, 'SK-001');
insert into t_fr_glrreccaventry values (1, 'SJ-001');
