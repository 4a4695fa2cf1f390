/*
 * Immutable group and artifact pair. toString joins them as groupId:artifactId, the same form
 * DependencyManager uses for its lookup keys.
 */
package cn.talreren.dependency;

public class DefaultDuplication implements Duplication {

	private final String groupId;

	private final String artifactId;

	public DefaultDuplication(String groupId, String artifactId) {
		this.groupId = groupId;
		this.artifactId = artifactId;
	}

	@Override
	public String getGroupId() {
		return groupId;
	}

	@Override
	public String getArtifactId() {
		return artifactId;
	}

	@Override
	public String toString() {
		return groupId + ":" + artifactId;
	}
}
