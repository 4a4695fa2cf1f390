/*
 * Holds a service method's return type; LOSMetadata builds one only for non-void methods.
 */
package cn.talreren.service;

/**
 * 方法结果源信息
 */
public class LOSMethodResultMetadata {
	private Class<?> resultType;

	public LOSMethodResultMetadata(Class<?> resultType) {
		this.resultType = resultType;
	}

	public Class<?> getResultType() {
		return resultType;
	}
}
