DELETE FROM `[%= query.getBo() %]` WHERE `id` = [%= query.param('id') %]
