package cn.talreren.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * LOSClient拦截器
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface LOSClientInterceptors {
    
    /**
     * mergeMode
     */
    String KEY_MERGE_MODE   = "LOSClientInterceptors_mergeMode";
    
    /**
     * appendList
     */
    String KEY_APPEND_LIST  = "LOSClientInterceptors_customList";
    
    /**
     * excludeList
     */
    String KEY_EXCLUDE_LIST = "LOSClientInterceptors_excludeList";
    
    /**
     * mergeMode
     */
    FilterMergeMode mergeMode() default FilterMergeMode.MERGE;
    
    /**
     * 自定义拦截器列表，元素是具体的拦截器实现类名，拦截器的优先级按列表顺序依次执行（若设置mergeMode=OVERRIDE，则该列表中的filter执行顺序为降序）
     * 例如：{"com.abc.AuthFilter", "com.abc.RateLimitFilter"}
     * 若配置了多个拦截器列表排序会使用几个拦截器在配置文件中的实际顺序
     * mergeMode==OVERRIDE，appendList代表了调用LOS方法前执行的自定义拦截器列表
     * mergeMode==MERGE，appendList代表了此次LOS方法调用在原拦截器链末尾执行的自定义拦截器列表
     */
    String[] customList() default {};
    
    /**
     * 待排除的自定义拦截器列表
     * mergeMode==OVERRIDE，excludeList必须为空
     * mergeMode==MERGE，excludeList代表了此次LOS方法调用排除的自定义拦截器列表
     */
    String[] excludeList() default {};
}
