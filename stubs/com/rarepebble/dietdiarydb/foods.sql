-- Data of the food database stand-in (FoodDatabaseProvider): a few foods, their portion weights,
-- and nutrient values per 100 g. Nutrient numbers: 208 energy (kcal), 268 energy (kJ),
-- 203 protein, 204 total fat, 205 carbohydrate, 269 sugars, 291 fibre, 307 sodium,
-- 601 cholesterol, 606 saturated fat.
create table foods (ndb_no integer primary key, name text not null);
create table weights (_id integer primary key, ndb_no integer not null, amount text not null,
    description text not null, weight_grams real not null);
create table nutrients (_id integer primary key, ndb_no integer not null, nutr_no integer not null,
    nutr_val real not null, decimal_places integer not null, units text not null);

insert into foods values (1123, 'Egg, whole, raw');
insert into foods values (1057, 'Eggnog');
insert into foods values (18963, 'Bread, egg');
insert into foods values (1132, 'Scrambled eggs');
insert into foods values (9003, 'Apples, raw, with skin');
insert into foods values (9040, 'Bananas, raw');
insert into foods values (1009, 'Cheese, cheddar');
insert into foods values (1077, 'Milk, whole');

insert into weights (ndb_no, amount, description, weight_grams) values (1123, '1', 'large', 50);
insert into weights (ndb_no, amount, description, weight_grams) values (1123, '1', 'medium', 44);
insert into weights (ndb_no, amount, description, weight_grams) values (1057, '1', 'cup', 254);
insert into weights (ndb_no, amount, description, weight_grams) values (18963, '1', 'slice', 40);
insert into weights (ndb_no, amount, description, weight_grams) values (1132, '1', 'large', 61);
insert into weights (ndb_no, amount, description, weight_grams) values (9003, '1', 'medium', 182);
insert into weights (ndb_no, amount, description, weight_grams) values (9003, '1', 'cup, sliced', 109);
insert into weights (ndb_no, amount, description, weight_grams) values (9040, '1', 'medium', 118);
insert into weights (ndb_no, amount, description, weight_grams) values (1009, '1', 'oz', 28.35);
insert into weights (ndb_no, amount, description, weight_grams) values (1077, '1', 'cup', 244);

insert into nutrients (ndb_no, nutr_no, nutr_val, decimal_places, units) values
    (1123, 208, 143, 0, 'kcal'), (1123, 268, 598, 0, 'kJ'), (1123, 203, 12.56, 2, 'g'),
    (1123, 204, 9.51, 2, 'g'), (1123, 205, 0.72, 2, 'g'), (1123, 269, 0.37, 2, 'g'),
    (1123, 307, 142, 0, 'mg'), (1123, 601, 372, 0, 'mg'), (1123, 606, 3.13, 2, 'g'),
    (1057, 208, 88, 0, 'kcal'), (1057, 203, 4.55, 2, 'g'), (1057, 204, 4.19, 2, 'g'),
    (1057, 205, 8.05, 2, 'g'), (1057, 269, 8.05, 2, 'g'),
    (18963, 208, 287, 0, 'kcal'), (18963, 203, 9.5, 1, 'g'), (18963, 204, 6.0, 1, 'g'),
    (18963, 205, 47.8, 1, 'g'), (18963, 291, 2.3, 1, 'g'),
    (1132, 208, 149, 0, 'kcal'), (1132, 203, 9.99, 2, 'g'), (1132, 204, 10.98, 2, 'g'),
    (1132, 205, 1.61, 2, 'g'),
    (9003, 208, 52, 0, 'kcal'), (9003, 268, 218, 0, 'kJ'), (9003, 203, 0.26, 2, 'g'),
    (9003, 204, 0.17, 2, 'g'), (9003, 205, 13.81, 2, 'g'), (9003, 269, 10.39, 2, 'g'),
    (9003, 291, 2.4, 1, 'g'), (9003, 307, 1, 0, 'mg'),
    (9040, 208, 89, 0, 'kcal'), (9040, 203, 1.09, 2, 'g'), (9040, 204, 0.33, 2, 'g'),
    (9040, 205, 22.84, 2, 'g'), (9040, 269, 12.23, 2, 'g'), (9040, 291, 2.6, 1, 'g'),
    (1009, 208, 403, 0, 'kcal'), (1009, 203, 24.9, 1, 'g'), (1009, 204, 33.14, 2, 'g'),
    (1009, 205, 1.28, 2, 'g'), (1009, 307, 621, 0, 'mg'), (1009, 601, 105, 0, 'mg'),
    (1077, 208, 61, 0, 'kcal'), (1077, 203, 3.15, 2, 'g'), (1077, 204, 3.25, 2, 'g'),
    (1077, 205, 4.8, 2, 'g'), (1077, 269, 5.05, 2, 'g'), (1077, 307, 43, 0, 'mg');
