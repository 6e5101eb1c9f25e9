/*
 * Template engine: "[% code %]" runs, "[%= expr %]" prints the value (a trailing ";" is allowed).
 * The model's fields are visible by name inside the template.
 */
function templateLib(template) {
	var body = 'var out = [];\n';
	var at = 0;
	while (at < template.length) {
		var open = template.indexOf('[%', at);
		if (open < 0) {
			open = template.length;
		}
		body += 'out.push(' + JSON.stringify(template.substring(at, open)) + ');\n';
		if (open === template.length) {
			break;
		}
		var close = template.indexOf('%]', open + 2);
		if (close < 0) {
			throw new Error('unclosed [% at ' + open);
		}
		var code = template.substring(open + 2, close);
		if (code.charAt(0) === '=') {
			code = code.substring(1).replace(/[\s;]+$/, '');
			body += 'out.push(String(' + code + '));\n';
		} else {
			body += code + '\n';
		}
		at = close + 2;
	}
	body += 'return out.join("");';
	return {
		render: function(model) {
			var names = [];
			var values = [];
			for (var name in model) {
				if (/^[A-Za-z_$][\w$]*$/.test(name)) {
					names.push(name);
					values.push(model[name]);
				}
			}
			return Function.apply(null, names.concat([body])).apply(model, values);
		}
	};
}
