/*
 * Runtime method annotation that selects HTTP filters: a merge mode against the gear's filters
 * (MERGE by default), plus custom and exclude lists of bean names. The KEY_ constants give string
 * names for these three attributes.
 */
package cn.talreren.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HttpFilters {

    static final String KEY_MERGE_MODE = "HttpFilters_mergeMode";
    static final String KEY_APPEND_LIST = "HttpFilters_customList";
    static final String KEY_EXCLUDE_LIST = "HttpFilters_excludeList";

    /**
     * 过滤器与 gear 中的过滤器的合并模式
     *
     */
    FilterMergeMode mergeMode() default FilterMergeMode.MERGE;

    /**
     * 自定义过滤器
     *
     */
    String[] customList() default {};

    /**
     * 要移除的过滤器
     *
     */
    String[] excludeList() default {};
}
