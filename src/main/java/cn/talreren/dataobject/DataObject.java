package cn.talreren.dataobject;

/**
 * 数据包装接口-马克接口，所有用于包装数据的实例均实现该接口，方便相关框架作区分使用
 * 即，DAO、DTO、VO、Form
 *
 */
public interface DataObject {
}
