/*
 * Writes a small Maven-layout repository of poms and empty jars into a temporary folder, points
 * DependencyManagerFactory at it through a dependency.properties file, and starts one shared
 * manager for the class. Each resolve copies the jars of gear t:gear:1 into a new lib folder,
 * given lo-runtime as the box's own runtime. The tests expect jars the runtime already brings to
 * be left out unless listed as a duplication, and an exclusion to drop an artifact together with
 * what only it pulls in. An artifact with no pom in the repository must fail.
 */
package cn.talreren.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.talreren.dependency.exception.LODependencyException;
import cn.talreren.dependency.manager.DependencyManager;
import cn.talreren.dependency.manager.DependencyManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyManagerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test; started in writeRepository and stopped in stopManager.
	 */
	private static DependencyManager manager;

	/**
	 * Passed first to every resolveDependency call as the box's runtime, whose dependencies the
	 * gear's lib is measured against.
	 */
	private static Artifact loRuntime = artifact("cn.talreren", "lo-runtime", "9.9");

	/** writes groupId:artifactId:version (pom and an empty jar) into the repository, depending on t:dep:1 for each dep */
	public static File publish(File repo, String groupId, String artifactId, String version, String... deps) throws Exception {
		// For example cn.talreren, lo-runtime, 9.9 gives repo/cn/talreren/lo-runtime/9.9, holding
		// lo-runtime-9.9.pom and lo-runtime-9.9.jar.
		File dir = new File(repo, groupId.replace('.', '/') + "/" + artifactId + "/" + version);
		dir.mkdirs();
		StringBuilder pom = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>").append(groupId)
				.append("</groupId><artifactId>").append(artifactId).append("</artifactId><version>").append(version)
				.append("</version><dependencies>");
		for (String dep : deps) {
			// Every dependency gets groupId t and version 1, so only artifacts published in group
			// t at version 1 can be referenced.
			pom.append("<dependency><groupId>t</groupId><artifactId>").append(dep).append("</artifactId><version>1</version></dependency>");
		}
		pom.append("</dependencies></project>");
		String base = artifactId + "-" + version;
		Files.write(new File(dir, base + ".pom").toPath(), pom.toString().getBytes(StandardCharsets.UTF_8));
		File jar = new File(dir, base + ".jar");
		// Opening and closing the stream is enough to write a valid jar with no entries.
		new JarOutputStream(new FileOutputStream(jar)).close();
		return jar;
	}

	private static Artifact artifact(String groupId, String artifactId, String version) {
		Artifact artifact = new DefaultArtifact();
		artifact.setGroupId(groupId);
		artifact.setArtifactId(artifactId);
		artifact.setVersion(version);
		return artifact;
	}

	@BeforeClass
	public static void writeRepository() throws Exception {
		File repo = tmp.newFolder("repo");
		// The graph is: lo-runtime needs shared; gear needs shared and other; other needs
		// otherdep.
		publish(repo, "cn.talreren", "lo-runtime", "9.9", "shared");
		publish(repo, "t", "gear", "1", "shared", "other");
		publish(repo, "t", "shared", "1");
		publish(repo, "t", "other", "1", "otherdep");
		publish(repo, "t", "otherdep", "1");
		File boxcfg = tmp.newFolder("boxcfg");
		// The remote repository is the folder's file: URI, and the local one is a separate temp
		// folder; backslashes become slashes because a properties file reads them as escapes.
		String settings = "remote.repository.url=" + repo.toURI() + "\nlocal.repository.path=" + tmp.newFolder("local").getPath().replace('\\', '/');
		Files.write(new File(boxcfg, "dependency.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
		// The config folder is set first, then the manager is obtained and started.
		DependencyManagerFactory.setConfigFilePath(boxcfg.getPath());
		manager = DependencyManagerFactory.getDependencyManager();
		manager.start();
	}

	@AfterClass
	public static void stopManager() throws Exception {
		manager.stop();
	}

	/**
	 * Each call gets a new lib folder, so earlier results can't leak in, and the names come back
	 * sorted for comparison.
	 */
	private static TreeSet<String> resolve(List<Exclusion> exclusions, List<Duplication> duplications) throws Exception {
		File lib = tmp.newFolder();
		manager.resolveDependency(loRuntime, artifact("t", "gear", "1"), exclusions, duplications, lib);
		return new TreeSet<String>(Arrays.asList(lib.list()));
	}

	@Test
	public void gearJarsLeaveOutTheBoxsOwnUnlessDuplicatedAndTheExcluded() throws Exception {
		List<Exclusion> noExclusion = Collections.emptyList();
		List<Duplication> noDuplication = Collections.emptyList();
		// shared-1.jar is missing because lo-runtime already depends on t:shared.
		assertEquals(new TreeSet<String>(Arrays.asList("gear-1.jar", "other-1.jar", "otherdep-1.jar")), resolve(noExclusion, noDuplication));
		// Naming t:shared as a duplication puts shared-1.jar back into the gear's lib.
		assertEquals(new TreeSet<String>(Arrays.asList("gear-1.jar", "other-1.jar", "otherdep-1.jar", "shared-1.jar")),
				resolve(noExclusion, Collections.<Duplication>singletonList(new DefaultDuplication("t", "shared"))));
		// Excluding t:other removes other-1.jar and otherdep-1.jar, which only it pulls in, while
		// shared stays out through the runtime.
		assertEquals(new TreeSet<String>(Arrays.asList("gear-1.jar")),
				resolve(Collections.<Exclusion>singletonList(new DefaultExclusion("t", "other")), noDuplication));
	}

	@Test
	public void unknownGearFails() throws Exception {
		try {
			// t:nothing has no pom or jar in the repository.
			manager.resolveDependency(loRuntime, artifact("t", "nothing", "1"), Collections.<Exclusion>emptyList(),
					Collections.<Duplication>emptyList(), tmp.newFolder());
			fail();
		} catch (LODependencyException expected) {
		}
	}
}
