[% var bo = query.getBo(); var names = bo.json().keySet().toArray(); %]
INSERT INTO `[%= bo %]` ([% for (var i = 0; i < names.length; i++) { %][%= i > 0 ? ', ' : '' %]`[%= names[i] %]`[% } %])
VALUES ([% for (var i = 0; i < names.length; i++) { %][%= i > 0 ? ', ' : '' %][%= query.param(names[i]) %][% } %])
