-- Example data: org 100 with cost account 12, whose current period is December 2026 (id 5).
insert into cal_bd_calpolicy values (7, 2);
insert into cal_bd_costaccount values (12, 'Main cost account', 100, 7);
insert into bd_period values (5, 2026, 12, '2026-12-01 00:00:00', '2026-12-31 23:59:59');
insert into cal_sysctrlentity values (12, 5, '2026-12-01 00:00:00', '2026-12-31 23:59:59');
insert into cal_appparam values (100, 'diffalloccols', 'material,lot');
insert into cal_dbparam values (10, 'isdo_nomfmat_diffalloc', null, 'true');
-- Balance differences of the period: material, lot, qty, diffamount.
insert into cal_purpricediff(period, endperiod, costaccount, costsubelement, calorg, material, lot, qty, diffamount) values
    (202612, 202612, 12, 773175233367685120, 100, 5, 'L1', 30, 100),
    (202612, 202612, 12, 773175233367685120, 100, 6, ' ', 20, -40),
    (202612, 202612, 12, 773175233367685120, 100, 7, ' ', 8, 10),
    (202612, 202612, 12, 773175233367685120, 100, 8, ' ', 10, 7),
    (202612, 202612, 12, 773175233367685120, 100, 9, ' ', 4, 2);
-- Out bills of the period; bill 5 has a lot without balance.
insert into cal_outbill(id, costaccount, bookdate, material, lot, qty) values
    (1, 12, '2026-12-05 00:00:00', 5, 'L1', 10),
    (2, 12, '2026-12-09 00:00:00', 5, 'L1', 20),
    (3, 12, '2026-12-10 00:00:00', 6, ' ', 5),
    (4, 12, '2026-12-12 00:00:00', 7, ' ', 4),
    (5, 12, '2026-12-15 00:00:00', 5, 'L2', 3),
    (6, 12, '2026-12-16 00:00:00', 8, ' ', 3),
    (7, 12, '2026-12-17 00:00:00', 9, ' ', 1);
-- A difference bill of another create type that waits for the balance update.
insert into cal_stdcostdiffbill(id, calorg, costaccount, bookdate, createtime, createtype, material, qty, amount) values
    (900001, 100, 12, '2026-12-03 00:00:00', '2026-12-03 10:00:00', 'Z', 5, 0, 12.5);
insert into t_bal_async_info values (900001);
insert into t_cal_bal_tp values (900002);
