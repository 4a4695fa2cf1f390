package cn.talreren.dataobject;

/**
 * 数据持久化层（单表）结构，区别于DTO，用于接受持久化数据
 *
 */
public interface DAO extends DataObject {
}
