/*
 * Fixed six-character result codes: 000000 for success, 999999 for generic failure, and the rest
 * grouped by their first three digits, 001 for component checks, 002 for the client and 003 for
 * message-queue producers.
 */
package cn.talreren.common;

public enum ResponseCode {
    
    /**
     * 成功返回
     */
    SUCCESS("000000"),

    
    /**
     * 失败返回
     */
    FAIL("999999"),

    
    /**
     * 001***Component模块code
     */
    
    /**
     * los组件不存在
     */
    LOS_NOT_EXIST("001001"),

    
    /**
     * los组件不能被访问
     */
    LOS_NOT_BE_ACCESS("001002"),
    
    
    /**
     * los组件不能被jmx访问
     */
    LOS_NOT_BE_ACCESS_BY_JMX("001003"),
    
    
    /**
     * box组件不可用
     */
    BOX_NOT_AVAILABLE("001004"),
    
    
    /**
     * gear组件不可用
     */
    GEAR_NOT_AVAILABLE("001005"),
    

    
    /**
     * 002***LOSClient模块code
     */
    
    /**
     * 协议非法
     */
    LOSCLIENT_ILLEGAL_PROTOCOL("002001"),
    
    /**
     * 非法的调用类型
     */
    LOSCLIENT_ILLEGAL_CALL_TYPE("002002"),
    
    /**
     * 超出阈值
     */
    LOSCLIENT_EXCEED_THRESHOLD("002003"),
    
    
    /**
     * 003***MessageQueue模块code
     */
    
    /**
     * 刷新磁盘超时
     */
    MQ_PRODUCER_FLUSH_DISK_TIMEOUT("003001"),
    
    /**
     * 刷新slave超时
     */
    MQ_PRODUCER_FLUSH_SLAVE_TIMEOUT("003002"),
    
    /**
     * 没有可用的slave
     */
    MQ_PRODUCER_SLAVE_NOT_AVAILABLE("003003");
    
    
    
    
    /**
     * Set once per constant through the constructor; getValue returns it, so
     * LOSCLIENT_EXCEED_THRESHOLD yields 002003.
     */
    private String value;
    
    private ResponseCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
