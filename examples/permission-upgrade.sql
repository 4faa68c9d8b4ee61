INSERT INTO T_PERM_USERPERM VALUES ('UP1', 1, 100), ('UP2', 2, 100);
INSERT INTO T_PERM_DISFUNPERM VALUES (2, 100, '47150e89000000ac', 'ssc_tallyapplybill', '1');
INSERT INTO T_PERM_USERPERMDETAIL VALUES ('UP1', 'UD1', 0, '10', '47150e89000000ac', 'ssc_tallyapplybill', '1', 1, 0), ('UP2', 'UD2', 0, '10', '47150e89000000ac', 'ssc_tallyapplybill', '1', 1, 0);
INSERT INTO T_PERM_ROLEPERMDETIAL VALUES ('R1', 'RD1', 0, ' ', '47150e89000000ac', ' ', 'ssc_tallyapplybill', '1');
INSERT INTO T_PERM_BIZROLEPERM VALUES ('9', 1, 0, '47150e89000000ac', 'ssc_tallyapplybill', '1');
