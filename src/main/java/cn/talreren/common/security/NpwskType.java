/*
 * Constant names are the property keys looked up in npwsk.properties.
 */
package cn.talreren.common.security;

public enum NpwskType {
	redis,
	mongo,
	tddl,
	druid,
	dubbo,
	unknow;
}
