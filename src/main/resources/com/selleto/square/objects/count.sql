[% var filters = this.filters || []; %]
SELECT COUNT(*) AS `count` FROM `[%= this.from %]`[% for (var i = 0; i < filters.length; i++) { %][%= i == 0 ? ' WHERE ' : ' AND ' %]`[%= filters[i].name %]` [%= filters[i].operator %] [%= query.param(filters[i].param) %][% } %]
