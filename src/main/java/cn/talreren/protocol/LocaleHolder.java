/*
 * Keeps a Locale per thread for the current request; get falls back to the JVM default when none
 * is set. remove clears it, so a pooled thread does not carry one request's Locale into the next.
 */
package cn.talreren.protocol;

import java.util.Locale;

/**
 * 当前线程请求的 Locale，未设置时为系统默认 Locale
 */
public class LocaleHolder {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    public static void set(Locale locale) {
        LOCALE.set(locale);
    }

    public static Locale get() {
        Locale locale = LOCALE.get();
        return locale == null ? Locale.getDefault() : locale;
    }

    public static void remove() {
        LOCALE.remove();
    }
}
