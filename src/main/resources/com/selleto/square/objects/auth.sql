[% var bo = query.getBo(); var names = bo.json().keySet().toArray(); %]
SELECT * FROM `[%= bo %]`[% for (var i = 0; i < names.length; i++) { %][%= i == 0 ? ' WHERE ' : ' AND ' %]`[%= names[i] %]` = [%= query.param(names[i]) %][% } %]
