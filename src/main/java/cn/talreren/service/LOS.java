package cn.talreren.service;

import cn.talreren.protocol.Protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在一个接口方法上, 使用本注解表明暴露服务
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LOS {

    /**
     * 暴露的服务名
     *
     */
    String NAME = "LOS_name";

    /**
     * 可以被访问的协议
     *
     */
    String ENABLE_PROTOCOLS = "LOS_enableProtocols";

    /**
     * 是否可以被访问
     *
     */
    String CAN_BE_ACCESS = "LOS_canBeAccess";

    /**
     * 是否可以被 JMX 访问
     *
     */
    String CAN_BE_INVOKE_BY_JMX = "LOS_canBeInvokeByJMX";

    /**
     * 自定义属性
     *
     */
    String PROPERTIES = "LOS_properties";

    /**
     * mq 消息批量大小
     *
     */
    String MQ_BATCH_SIZE = "LOS_mqBatchSize";

    /**
     * mq Tag
     *
     */
    String MQ_TAGS = "LOS_mqTags";

    /**
     * 服务的唯一名称
     *
     */
    String name();

    /**
     * 接口可以被哪些协议访问
     * 默认只能被 Dubbo 访问
     *
     */
    Protocol[] enableProtocols() default {Protocol.DUBBO};
    
    /**
     * 接口是否可以被访问
     * 默认可以被访问
     *
     */
    boolean canBeAccess() default true;
    
    /**
     * 是否可以被 JMX 调用
     * 默认可以
     *
     */
    boolean canBeInvokeByJMX() default true;
    
    /**
     * 接口是否幂等
     *
     */
    boolean idempotent() default false;

    /**
     * 附加属性
     *
     */
    String properties() default "";
}
