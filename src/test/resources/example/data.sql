insert into account values (1, 'Ada'), (2, 'Ben'), (3, 'Cai'), (4, 'Dora'), (5, 'Emil'), (6, 'Fay'), (7, 'Gus');
