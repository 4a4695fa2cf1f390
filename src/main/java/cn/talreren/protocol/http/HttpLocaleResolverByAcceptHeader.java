/*
 * Resolves a request's Locale from the first entry returned by Locale.LanguageRange.parse, which
 * orders ranges by descending weight. A blank header, a top-weighted wildcard or a header that
 * parse rejects all give null.
 */
package cn.talreren.protocol.http;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 按 Accept-Language header 中权重最高的语言解析 Locale；没有该 header、为 * 或无法解析时为 null
 */
public class HttpLocaleResolverByAcceptHeader implements HttpLocaleResolver {

    private static final String ACCEPT_LANGUAGE = "Accept-Language";

    private static final String ANY_LANGUAGE = "*";

    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        String acceptLanguage = request.getHeader(ACCEPT_LANGUAGE);
        // isBlank also treats a missing header, where getHeader returns null, as absent.
        if (StringUtils.isBlank(acceptLanguage)) {
            return null;
        }
        try {
            List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(acceptLanguage);
            // For example, "fr;q=0.5, en-US" parses to en-us first, so Locale.forLanguageTag gives
            // en_US.
            String range = ranges.get(0).getRange();
            return ANY_LANGUAGE.equals(range) ? null : Locale.forLanguageTag(range);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
