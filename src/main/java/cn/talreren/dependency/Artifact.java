/*
 * Mutable Maven coordinates of a jar. DependencyManager reads them to build the artifact it
 * resolves.
 */
package cn.talreren.dependency;

/**
 * a maven artifact: groupId:artifactId:version
 */
public interface Artifact {

	String getGroupId();

	void setGroupId(String groupId);

	String getArtifactId();

	void setArtifactId(String artifactId);

	String getVersion();

	void setVersion(String version);
}
