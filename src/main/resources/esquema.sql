create table if not exists tbl_mul_comercios (des_grupo varchar(50), num_afiliacion varchar(50), description varchar(200));
create table if not exists tbl_mul_logcomercios (des_grupo varchar(50), num_afiliacion varchar(50), description varchar(200), accion varchar(10), usuario varchar(50), fecha varchar(10), hora varchar(8));
create table if not exists tbl_mul_giros (des_grupo varchar(50), num_giro varchar(50), description varchar(200));
create table if not exists tbl_mul_loggiros (des_grupo varchar(50), num_giro varchar(50), description varchar(200), accion varchar(10), usuario varchar(50), fecha varchar(10), hora varchar(8));
create table if not exists tbl_mul_tarjetas (des_grupo varchar(50), num_tarjeta varchar(50), description varchar(200));
create table if not exists tbl_mul_logtarjetas (des_grupo varchar(50), num_tarjeta varchar(50), description varchar(200), accion varchar(10), usuario varchar(50), fecha varchar(10), hora varchar(8));
create table if not exists tbl_mul_catbines (num_bin varchar(6));
