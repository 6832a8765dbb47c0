-- Tables of the diff allocation service, with the default db params.
create table cal_dbparam(id bigint primary key, number varchar(100), org bigint, paramvalue varchar(1000));
insert into cal_dbparam values (1, 'diffalloc_waittime', null, '0'), (2, 'diffalloc_mat_batchsize', null, '1000'),
    (3, 'equation_dims', null, 'calorg,costaccount,material');
create table cal_appparam(org bigint, number varchar(100), paramvalue varchar(1000));
create table bd_period(id bigint primary key, periodyear int, periodnumber int, begindate timestamp, enddate timestamp);
create table cal_bd_costaccount(id bigint primary key, name varchar(200), calorg bigint, calpolicy bigint);
create table cal_bd_calpolicy(id bigint primary key, "currency.amtprecision" int);
create table cal_sysctrlentity("entry.costaccount" bigint, "entry.currentperiod" bigint,
    "entry.currentperiod.begindate" timestamp, "entry.currentperiod.enddate" timestamp);
create table cal_purpricediff(period int, endperiod int, costaccount bigint, costsubelement bigint, calorg bigint,
    material bigint, lot varchar(100) default ' ', assist bigint default 0, project bigint default 0,
    tracknumber bigint default 0, configuredcode bigint default 0, qty decimal(23, 10), diffamount decimal(23, 10));
create table cal_standcost_bal(period int, endperiod int, costaccount bigint, costsubelement bigint, calorg bigint,
    material bigint, lot varchar(100) default ' ', assist bigint default 0, project bigint default 0,
    tracknumber bigint default 0, configuredcode bigint default 0, qty decimal(23, 10), diffamount decimal(23, 10));
create table cal_outbill(id bigint primary key, costaccount bigint, bookdate timestamp, material bigint,
    lot varchar(100) default ' ', assist bigint default 0, project bigint default 0, tracknumber bigint default 0,
    configuredcode bigint default 0, qty decimal(23, 10));
create table cal_stdcostdiffbill(id bigint primary key, calorg bigint, costaccount bigint, bookdate timestamp,
    createtime timestamp, createtype varchar(10), material bigint, costsubelement bigint, dimkey varchar(100),
    srcbillid bigint, qty decimal(23, 10), amount decimal(23, 10));
create table cal_closeaccountlog(org bigint, closetype varchar(10), operationtime timestamp);
create table cal_taskparam(taskgroupno varchar(100), status varchar(10));
create table calx_diffallocrc(id bigint primary key, "user" bigint, starttime timestamp, status varchar(10),
    allocmodel varchar(10), param_tag clob);
create table sch_task(id bigint primary key, status varchar(20), runtime timestamp);
create table t_bal_async_info(fbillid bigint);
create table t_cal_bal_tp(fbillid bigint);
