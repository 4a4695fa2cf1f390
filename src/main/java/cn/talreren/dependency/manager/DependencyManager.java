/*
 * Resolves a gear's jars with Maven Resolver and copies them into the gear's lib folder. init
 * reads dependency.properties for an optional remote repository and the local repository path.
 * start creates the repository system and session, stop shuts them down, and resolveDependency
 * works only between start and stop. Resolution first collects the lo-runtime's runtime graph to
 * learn which groupId:artifactId pairs the box already provides. It then resolves the gear's graph
 * with those pairs filtered out and the exclusions applied.
 */
package cn.talreren.dependency.manager;

import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LifecycleBase;
import cn.talreren.dependency.Artifact;
import cn.talreren.dependency.Duplication;
import cn.talreren.dependency.Exclusion;
import cn.talreren.dependency.exception.LODependencyException;
import cn.talreren.exception.LOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyFilter;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.util.artifact.JavaScopes;
import org.eclipse.aether.util.filter.AndDependencyFilter;
import org.eclipse.aether.util.filter.DependencyFilterUtils;
import org.eclipse.aether.util.graph.visitor.FilteringDependencyVisitor;
import org.eclipse.aether.util.graph.visitor.PreorderNodeListGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * puts a gear's jars into its lib folder, resolved through Maven Resolver from the box's maven repository.
 * settings: dependency.properties in the box config folder.
 */
public class DependencyManager extends LifecycleBase {
	public static final String CONFIG_FILE = "dependency.properties";

	public static final String REMOTE_REPOSITORY_URL = "remote.repository.url";

	public static final String LOCAL_REPOSITORY_PATH = "local.repository.path";

	private static final String SEPARATOR = ":";

	private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

	/**
	 * Folder holding the config file; String.valueOf turns a null path into a folder named "null".
	 */
	private final String configFilePath;

	/**
	 * Set by init and cleared by destroy; it holds zero or one repository.
	 */
	private List<RemoteRepository> remoteRepositories;

	private String localRepositoryPath;

	/**
	 * system and session exist only between start and stop; resolveDependency treats a null system
	 * as not started.
	 */
	private RepositorySystem system;

	private DefaultRepositorySystemSession session;

	public DependencyManager(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	@Override
	protected void initInternal() throws LOException {
		Properties props = new Properties();
		File configFile = new File(String.valueOf(configFilePath), CONFIG_FILE);
		// A missing file is not an error: the defaults apply and only a warning is logged.
		if (configFile.isFile()) {
			try (InputStream is = new FileInputStream(configFile)) {
				props.load(is);
			} catch (IOException e) {
				throw new LODependencyException("fail to read " + configFile, e);
			}
		} else {
			lifecycleLogger.warn("#{}# not found, use default local repository and no remote repository.", configFile);
		}
		// A blank or missing url gives an empty list, so resolution uses only the local
		// repository.
		String remoteUrl = StringUtils.trimToNull(props.getProperty(REMOTE_REPOSITORY_URL));
		remoteRepositories = remoteUrl == null ? Collections.<RemoteRepository>emptyList()
				: Collections.singletonList(new RemoteRepository.Builder("box", "default", remoteUrl).build());
		// Defaults to .m2/repository under the user.home folder; a configured path is used as
		// written, without trimming.
		localRepositoryPath = props.getProperty(LOCAL_REPOSITORY_PATH,
				new File(System.getProperty("user.home"), ".m2/repository").getPath());
		lifecycleLogger.info("DependencyManager remote repository: #{}#, local repository: #{}#.", remoteUrl, localRepositoryPath);
	}

	@Override
	protected void startInternal() throws LOException {
		system = new RepositorySystemSupplier().get();
		session = MavenRepositorySystemUtils.newSession();
		// The local repository manager must be set on the session before any collect or resolve
		// call.
		session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, new LocalRepository(localRepositoryPath)));
	}

	@Override
	protected void stopInternal() throws LOException {
		// Nulling system makes later resolveDependency calls fail at once, with the state name in
		// the message.
		system.shutdown();
		system = null;
		session = null;
	}

	@Override
	protected void destroyInternal() throws LOException {
		remoteRepositories = null;
	}

	/**
	 * copies the gear and its compile and runtime dependencies into libDirectory, leaving out those in the lo-runtime's
	 * own dependency closure (unless duplicated) and the exclusions with what only they bring in
	 */
	public void resolveDependency(Artifact loRuntime, Artifact gear, List<Exclusion> exclusions,
			List<Duplication> duplications, File libDirectory) throws LODependencyException {
		if (system == null) {
			throw new LODependencyException("DependencyManager not started, state: " + getStateName());
		}
		try {
			// Holds the groupId:artifactId pairs already on the box class path. Versions are
			// ignored, so if the lo-runtime brings slf4j-api, the gear's slf4j-api is filtered out
			// whatever its version.
			final Set<String> boxKeys = new HashSet<String>();
			CollectRequest runtimeRequest = new CollectRequest(new Dependency(toAetherArtifact(loRuntime), JavaScopes.RUNTIME), remoteRepositories);
			// only the coordinates of the lo-runtime's closure are needed: collect its graph, download none of its jars
			PreorderNodeListGenerator runtimeNodes = new PreorderNodeListGenerator();
			// Only collects the graph, so no lo-runtime jar is downloaded. The runtime classpath
			// filter keeps compile and runtime scoped nodes.
			system.collectDependencies(session, runtimeRequest).getRoot()
					.accept(new FilteringDependencyVisitor(runtimeNodes, DependencyFilterUtils.classpathFilter(JavaScopes.RUNTIME)));
			// getArtifacts(true) includes artifacts without files; every collected node lacks one,
			// so false would return none.
			for (org.eclipse.aether.artifact.Artifact artifact : runtimeNodes.getArtifacts(true)) {
				boxKeys.add(key(artifact.getGroupId(), artifact.getArtifactId()));
			}
			// Removing a duplication's key lets the gear keep that dependency in its own lib even
			// though the box has it.
			for (Duplication duplication : duplications) {
				boxKeys.remove(key(duplication.getGroupId(), duplication.getArtifactId()));
			}
			List<org.eclipse.aether.graph.Exclusion> aetherExclusions = new ArrayList<org.eclipse.aether.graph.Exclusion>();
			for (Exclusion exclusion : exclusions) {
				// The wildcard classifier and extension exclude every artifact with that group and
				// artifact id, along with what it alone pulls in.
				aetherExclusions.add(new org.eclipse.aether.graph.Exclusion(exclusion.getGroupId(), exclusion.getArtifactId(), "*", "*"));
			}
			CollectRequest gearRequest = new CollectRequest(new Dependency(toAetherArtifact(gear), JavaScopes.RUNTIME, false, aetherExclusions), remoteRepositories);
			DependencyFilter notInBox = new DependencyFilter() {
				@Override
				public boolean accept(DependencyNode node, List<DependencyNode> parents) {
					org.eclipse.aether.artifact.Artifact artifact = node.getArtifact();
					// A node without an artifact passes; any other passes only if its pair is not
					// in boxKeys.
					return artifact == null || !boxKeys.contains(key(artifact.getGroupId(), artifact.getArtifactId()));
				}
			};
			List<ArtifactResult> results = system.resolveDependencies(session, new DependencyRequest(gearRequest,
					new AndDependencyFilter(DependencyFilterUtils.classpathFilter(JavaScopes.RUNTIME), notInBox))).getArtifactResults();
			// An existing folder is fine. Each jar keeps its repository file name and overwrites a
			// same-named file already in the folder.
			libDirectory.mkdirs();
			for (ArtifactResult result : results) {
				File file = result.getArtifact().getFile();
				lifecycleLogger.info("Gear #{}# dependency #{}#.", gear, result.getArtifact());
				Files.copy(file.toPath(), new File(libDirectory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			throw new LODependencyException("fail to resolve dependency of gear " + gear, e);
		}
	}

	private static org.eclipse.aether.artifact.Artifact toAetherArtifact(Artifact artifact) {
		// Always builds a jar artifact with no classifier.
		return new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(), "jar", artifact.getVersion());
	}

	private static String key(String groupId, String artifactId) {
		return groupId + SEPARATOR + artifactId;
	}

	@Override
	public String getName() {
		return "DependencyManager";
	}

	@Override
	protected Logger getLifecycleLogger() {
		return lifecycleLogger;
	}
}
