/*
 * Watches a source directory and rebuilds derived files whenever anything in it changes. An HTML
 * edit rebuilds a JSON bundle through UXHTMLWorker. A JS, LESS or CSS edit is first reformatted in
 * place, and then every top-level .js and .less file is template-parsed and compiled into a js/ or
 * css/ subdirectory. The skip set and the path filters stop the class's own writes from starting
 * endless rebuilds. init starts a polling monitor whose listener callbacks all lead into
 * onFileChange, and the other public methods are helpers that UXContext passes on.
 */
package com.selleto.square.ux;

import com.selleto.square.App;
import com.selleto.square.Runner;
import com.selleto.square.utils.CryptoUtils;
import com.selleto.square.utils.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.json.JSONObject;

public class UX implements FileAlterationListener {
	/**
	 * One worker of each kind is created per UX and reused for every rebuild and eval call.
	 */
	private UXJavascriptWorker javascriptWorker = new UXJavascriptWorker();
	private UXLessWorker lessWorker = new UXLessWorker();
	private UXHTMLWorker htmlWorker = new UXHTMLWorker();
	private FileAlterationMonitor monitor;
	private File dir;
	/**
	 * Paths of the source files the formatter rewrote, so the change event caused by each write is
	 * dropped once.
	 */
	private Set<String> skip = new HashSet<String>();

	public File getDir() {
		return dir;
	}

	public void setDir(File dir) {
		this.dir = dir;
	}

	/**
	 * Builds a URL such as /ux/app.js?<digest>, with the digest computed by CryptoUtils.md5 over
	 * the file at that path.
	 */
	public String src(String path) throws Exception {
		StringBuffer sb = new StringBuffer("/ux/");
		sb.append(path);
		sb.append('?');
		sb.append(CryptoUtils.md5(getFile(path)));
		return sb.toString();
	}
	
	public String resource(String name) throws Exception {
		// getJSONObject and getString throw if the configuration lacks context or web-inf.
		StringBuffer sb = new StringBuffer(App.getInstance().getConf().getJSONObject("context").getString("web-inf"));
		sb.append("/resources/");
		sb.append(name);
		return FileUtils.readFileToString(new File(sb.toString()), StandardCharsets.UTF_8);
	}

	public String lib(String name) throws Exception {
		return StringUtils.getStringFromResource(new StringBuffer("com/selleto/square/javascript/").append(name).toString());
	}

	public File getFile(String path) {
		// Joins with '/' without normalising, so path may name a subdirectory such as js/app.js;
		// setDir must be called first, or dir is null and this throws NullPointerException.
		StringBuffer sb = new StringBuffer(dir.getAbsolutePath());
		sb.append('/');
		sb.append(path);
		return new File(sb.toString());
	}

	public String include(String path) throws Exception {
		return FileUtils.readFileToString(getFile(path), StandardCharsets.UTF_8);
	}
	
	public String include(String path, String model) throws Exception {
		String value = FileUtils.readFileToString(getFile(path), StandardCharsets.UTF_8);
		// model must be JSON object text; new JSONObject throws on anything else.
		return App.getInstance().parse(value, new JSONObject(model));
	}

	@Override
	public void onFileChange(File file) {
		String absolutePath = file.getAbsolutePath();
		// When the watched directory is named ux, js/ and css/ are where compile and UXHTMLWorker
		// write their output, so those writes never start another rebuild.
		if (absolutePath.contains("/ux/js/")) {
			return;			
		}
		if (absolutePath.contains("/ux/css/")) {
			return;
		}
		// the formatter's own write triggers one more change event, which is ignored
		if (skip.remove(absolutePath)) {
			return;
		}
		long start = System.currentTimeMillis();
		if (file.getName().endsWith(".html")) {
			htmlWorker.build(this);
		} else {
			try {
				if(file.getName().endsWith(".js") || file.getName().endsWith(".less") || file.getName().endsWith(".css")) {
					String code = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
					code = StringUtils.format(code);
					FileUtils.writeStringToFile(file, code, StandardCharsets.UTF_8);
					// Only added once the write succeeded; a failed read or write adds nothing
					// and the exception is ignored.
					skip.add(absolutePath);
				}
			} catch (Exception ex) {
				
			}
		}
		// Every event, deletes and directory events included, recompiles all top-level .js and
		// .less files; listFiles is not recursive, so sources in subdirectories are not compiled
		// here.
		for (File sourceFile : dir.listFiles()) {
			if (sourceFile.getName().endsWith(".js")) {
				compile(sourceFile, javascriptWorker);
			}
			if (sourceFile.getName().endsWith(".less")) {
				compile(sourceFile, lessWorker);
			}
		}
		System.out.println(new StringBuffer(file.getName()).append(' ').append(System.currentTimeMillis() - start).append(" millis"));
	}
	
	public String jsEval(String code) throws Exception {
		return javascriptWorker.eval(code);
	}
	
	public String lessEval(String code) throws Exception {
		return lessWorker.eval(code);
	}
	
	private void compile(File sourceFile, UXWorker compiler) {
		String code = null;
		File destinationFile;
		try {
			JSONObject conf = App.getInstance().getConf();

			code = FileUtils.readFileToString(sourceFile, StandardCharsets.UTF_8);
		
			Map<String, Object> beans = new HashMap<String, Object>();
			// The template being parsed sees this UX under the name ux.
			beans.put("ux", this);
			
			JSONObject model = new JSONObject();
			Runner.settings(conf, model);
			
			code = App.getInstance().parse(code, model, beans);
			code = compiler.eval(code);
			
			String name = sourceFile.getName();
			// Replaces only the extension at the end of the name; e.g. "less.less" becomes "less.css".
			name = name.substring(0, name.length() - compiler.getInputExtension().length()) + compiler.getOutputExtension();
			
			// For example, theme.less gives css/theme.css and app.js gives js/app.js; mkdirs
			// creates the subdirectory the first time.
			String destinationPath = new StringBuffer(compiler.getOutputExtension()).append("/").append(name).toString();
			destinationFile = getFile(destinationPath);
			destinationFile.getParentFile().mkdirs();
			FileUtils.writeStringToFile(destinationFile, code, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A failure in any step prints the trace and writes nothing for this source; the loop
			// in onFileChange goes on with the next file.
			e.printStackTrace();
		}
	}

	public void init() throws Exception {
		FileAlterationObserver observer = new FileAlterationObserver(getDir());
		observer.addListener(this);

		// Polls every 500 ms on the monitor's own thread, so every listener callback, and with it
		// each rebuild, runs on that thread.
		monitor = new FileAlterationMonitor(500L);
		monitor.addObserver(observer);
		monitor.start();
	}

	/**
	 * Directory events also go through onFileChange; a directory name never ends with .html, so it
	 * is never formatted but still triggers a full recompile.
	 */
	public void onDirectoryChange(File directory) {
		onFileChange(directory);
	}

	public void onDirectoryCreate(File directory) {
		onFileChange(directory);
	}

	public void onDirectoryDelete(File directory) {
		onFileChange(directory);
	}

	public void onFileCreate(File file) {
		onFileChange(file);
	}

	public void onFileDelete(File file) {
		onFileChange(file);
	}

	public void onStart(FileAlterationObserver observer) {
	}

	public void onStop(FileAlterationObserver observer) {
	}
}
