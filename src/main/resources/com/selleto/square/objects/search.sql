[% var filters = JSON.parse(String(query.getBo().getFilters())); %]
SELECT * FROM `[%= query.getBo() %]`[% for (var i = 0; i < filters.length; i++) { %][%= i == 0 ? ' WHERE ' : ' AND ' %]`[%= filters[i].name %]` [%= filters[i].operator %] [%= query.param(filters[i].param) %][% } %]
