[% var bo = query.getBo(); var names = bo.json().keySet().toArray(); var first = true; %]
UPDATE `[%= bo %]` SET[% for (var i = 0; i < names.length; i++) { if (names[i] != 'id') { %][%= first ? ' ' : ', ' %]`[%= names[i] %]` = [%= query.param(names[i]) %][% first = false; } } %]
WHERE `id` = [%= query.param('id') %]
