UPDATE `[%= query.getBo() %]` SET `lastModified` = [%= query.param('lastModified') %] WHERE `id` = [%= query.param('id') %]
