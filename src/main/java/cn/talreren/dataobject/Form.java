package cn.talreren.dataobject;

/**
 * 数据表单对象 - 组合接口
 * 
 */
public interface Form extends DataObject {
	
}
