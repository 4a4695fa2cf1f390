package cn.talreren.protocol.http;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * 解析 HTTP 请求的 Locale
 */
public interface HttpLocaleResolver {

    /**
     * @return 请求的 Locale，无法解析时为 null
     */
    Locale resolveLocale(HttpServletRequest request);
}
