create table account (id int primary key, holder varchar(40));
