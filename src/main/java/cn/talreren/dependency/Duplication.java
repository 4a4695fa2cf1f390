package cn.talreren.dependency;

/**
 * a dependency that a gear keeps in its own lib although the box's class loader holds it too: groupId:artifactId
 */
public interface Duplication {

	String getGroupId();

	String getArtifactId();
}
