package cn.talreren.service;

import cn.talreren.protocol.Protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 本注解使用在调用资源的Bean的实例变量上
 * 通过CalleeName可以找到对应的一个或多个LOS函数远程调用，根据数据交换协议不同选择不同的协议实现进行具体的RPC调用。
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LOSClient {
    
    /**
     * callername
     * (经常作为注解的属性名使用，使用常量引用代替硬编码)
     */
    String CALLER_NAME             = "callername";
    /**
     * clientname
     * 逻辑引用
     */
    String CLIENT_NAME             = "clientname";
    
    /**
     * (经常作为注解的属性名使用，使用常量引用代替硬编码)
     */
    String CALLEE_NAME             = "calleename";
    
    /**
     * (经常作为注解的属性名使用，使用常量引用代替硬编码)
     */
    String CALL_TYPE               = "callType";
    
    /**
     * 默认是同步调用(经常作为注解属性使用，不要改)
     */
    CallType CALL_TYPE_DEFAULT     = CallType.sync;
    
    /**
     * (经常作为注解的属性名使用，使用常量引用代替硬编码)
     */
    String TIMEOUT                 = "timeout";
    
    /**
     * 调用超时时间，不设置超时时间（经常作为注解属性使用，不要改）
     */
    int TIMEOUT_DEFAUT             = 0;
    
    /**
     * (经常作为注解的属性名使用，使用常量引用代替硬编码)
     */
    String RETRIES                 = "retries";
    
    /**
     * 失败重试次数，0：不重试（经常作为注解属性的默认值，不要改）
     */
    int    RETRIES_DEFAUT          = 0;
    
    /**
     * (经常作为注解的属性名使用，使用常量引用代替硬编码)
     */
    String PROTOCOL                = "protocol";
    
    /**
     * (经常作为注解的属性名使用，使用常量引用代替硬编码)
     */
    String LOCAL_PRIORITY          = "localPriority";
    /**
     * 默认本地优先
     * (经常作为注解属性使用，不要改)
     */
    boolean LOCAL_PRIORITY_DEFAULT = true;
    
    /**
     * LOSService name
     * 
     */
    String calleename();
    
    /**
     * 指定调用方式
     * 
     */
    CallType callType() default CallType.sync;
    
    /**
     * 指定超时时间
     * 默认没有超时时间
     */
    int timeout() default TIMEOUT_DEFAUT;
    
    /**
     * 指定重试次数
     * 默认是没有重试次数
     * 
     */
    int retries() default RETRIES_DEFAUT;
    
    /**
     * 设置指定的访问协议
     * 
     */
    Protocol protocol() default Protocol.DUBBO;
    
    /**
     * 是否在本地查找优先
     * 
     */
    boolean localPriority() default true;
    
    /**
     * callee LOS方法API是否具有幂等性，默认是false
     * 
     */
    boolean calleeIdempotent() default false;
}
