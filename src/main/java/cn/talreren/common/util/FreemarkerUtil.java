/*
 * Renders FreeMarker templates kept as strings in memory. getString registers the template text
 * under its name in the shared loader, and freemarkerProcess then fetches the template through the
 * shared Configuration and writes the output into a string. Both static fields are shared by every
 * call, so a name stays tied to the first text given for it.
 */
package cn.talreren.common.util;

import cn.talreren.exception.LOException;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringWriter;
import java.util.Map;

public class FreemarkerUtil {
	
	private static Configuration configuration = new Configuration(Configuration.VERSION_2_3_22);
	private static StringTemplateLoader templateLoader = new StringTemplateLoader();
	static {
		configuration.setTemplateLoader(templateLoader);
		configuration.setDefaultEncoding("UTF-8");
		// With the rethrow handler, template errors come out as exceptions that freemarkerProcess
		// wraps, and no error text is written into the output.
		configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
	}
	
	/**
	 * 根据模板名称与模板数据，解析模板返回结果
	 * 同名模板已存在时沿用已缓存的模板文本
	 * 
	 * @param templateName 模板名称
	 * @param templateContent 模板文本
	 * @param model 模板数据
	 * @return 生成的报文
	 */
	public static String getString(String templateName, String templateContent, Map<?, ?> model) throws LOException {
		// Only an unknown name stores its text, so a later call with the same name but different
		// text still renders the first text.
		if (templateLoader.findTemplateSource(templateName) == null) {
			templateLoader.putTemplate(templateName, templateContent);
		}
		return freemarkerProcess(templateName, model);
	}
	
	private static String freemarkerProcess(String templateName, Map<?, ?> model) throws LOException {
		StringWriter out = new StringWriter();
		try {
			Template template = configuration.getTemplate(templateName);
			template.process(model, out);
		} catch (Exception e) {
			// Failures in lookup, parsing and rendering are all wrapped here, so callers only ever
			// see LOException.
			throw new LOException("Freemarker process exception", e);
		}
		return out.toString();
	}
}
