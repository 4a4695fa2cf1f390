/*
 * Builds leak preventors for gear class loaders from the library's default initiators and
 * clean-ups, minus any that switches turn off by simple class name. newLeakPreventor gives each
 * preventor its own copies of the remaining lists.
 */
package cn.talreren.classloader.leak.prevention;

import java.util.ArrayList;
import java.util.Map;

/**
 * 基于 classloader-leak-prevention 的工厂：switches 中值为 false 的项（按 PreClassLoaderInitiator / ClassLoaderPreMortemCleanUp 的类简单名）
 * 从默认配置中移除，其他值保持默认。<br>
 */
public class ClassLoaderLeakPreventorFactory extends se.jiderhamn.classloader.leak.prevention.ClassLoaderLeakPreventorFactory {

	public ClassLoaderLeakPreventorFactory(ClassLoader boxClassLoader, Map<String, String> switches) {
		super(boxClassLoader);
		for (Map.Entry<String, String> e : switches.entrySet()) {
			final String simpleName = e.getKey().trim();
			// String.valueOf turns a null value into "null", so only a value reading false in any
			// case removes anything; " FALSE " counts. The key removes every initiator and every
			// clean-up whose simple class name equals it.
			if (Boolean.FALSE.toString().equalsIgnoreCase(String.valueOf(e.getValue()).trim())) {
				preInitiators.values().removeIf(initiator -> initiator.getClass().getSimpleName().equals(simpleName));
				cleanUps.values().removeIf(cleanUp -> cleanUp.getClass().getSimpleName().equals(simpleName));
			}
		}
	}

	@Override
	public ClassLoaderLeakPreventor newLeakPreventor(ClassLoader gearClassLoader) {
		// Copying the values keeps later changes to the factory's maps out of preventors already
		// built.
		return new ClassLoaderLeakPreventor(leakSafeClassLoader, gearClassLoader, logger,
				new ArrayList<>(preInitiators.values()), new ArrayList<>(cleanUps.values()));
	}
}
