var app = { title: '[%= title %]' };
function greet(name) {
	return 'Hello ' + name + ' from ' + app.title;
}
