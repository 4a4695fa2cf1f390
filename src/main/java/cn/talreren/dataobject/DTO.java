package cn.talreren.dataobject;

/**
 * 数据传输对象 - 组合接口
 *
 */
public interface DTO extends DataObject {

}
