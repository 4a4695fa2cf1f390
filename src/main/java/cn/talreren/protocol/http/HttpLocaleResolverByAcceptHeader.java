package cn.talreren.protocol.http;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 按 Accept-Language header 解析 Locale，没有该 header 时为 null
 */
public class HttpLocaleResolverByAcceptHeader implements HttpLocaleResolver {

    private static final String ACCEPT_LANGUAGE = "Accept-Language";

    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        if (StringUtils.isBlank(request.getHeader(ACCEPT_LANGUAGE))) {
            return null;
        }
        return request.getLocale();
    }
}
