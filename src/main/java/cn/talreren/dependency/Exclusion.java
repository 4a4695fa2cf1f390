package cn.talreren.dependency;

/**
 * a dependency left out of a gear, with what only it brings in: groupId:artifactId
 */
public interface Exclusion {

	String getGroupId();

	String getArtifactId();
}
