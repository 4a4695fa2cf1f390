package cn.talreren.dataobject;

/**
 * 数据逻辑展示对象 - 组合接口，区别于DAO数据持久化
 *
 */
public interface VO extends DataObject {

}
