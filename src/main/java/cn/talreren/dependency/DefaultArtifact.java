/*
 * Plain mutable holder of the three coordinates. toString gives groupId:artifactId:version, and an
 * unset field prints as null.
 */
package cn.talreren.dependency;

public class DefaultArtifact implements Artifact {

	private String groupId;

	private String artifactId;

	private String version;

	@Override
	public String getGroupId() {
		return groupId;
	}

	@Override
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public String getArtifactId() {
		return artifactId;
	}

	@Override
	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return groupId + ":" + artifactId + ":" + version;
	}
}
