/*
 * Message source that appends ".message" to every candidate bundle filename Spring computes for a
 * basename and locale.
 */
package cn.talreren.common;

import java.util.List;
import java.util.Locale;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Spring国际化配置
 */
public class LOMessageSource extends ReloadableResourceBundleMessageSource {
    
    private static final String CONFIG_TYPE_MESSAGE = ".message";
    
	@Override
	protected List<String> calculateFilenamesForLocale(String basename,
			Locale locale) {
		// Example: basename messages with locale zh_CN yields candidates such as messages_zh_CN
		// and messages_zh, which are rewritten in place to messages_zh_CN.message and
		// messages_zh.message.
		List<String> originalFilenames = super.calculateFilenamesForLocale(
				basename, locale);
		// A null or empty list is returned unchanged.
		if (originalFilenames != null && originalFilenames.size() > 0) {
			for (int i = 0; i < originalFilenames.size(); i++) {
				String filename = originalFilenames.get(i);
				filename = appendMessage(filename);
				originalFilenames.set(i, filename);
			}
			return originalFilenames;
		} else {
			return originalFilenames;
		}
	}
	
    /**
     * 增加特定后缀
     * 
     * @param originalFilename  原文件名
     * @return 增加后字符串
     */
    private String appendMessage(String originalFilename) {
        return originalFilename + CONFIG_TYPE_MESSAGE;
    }
}
