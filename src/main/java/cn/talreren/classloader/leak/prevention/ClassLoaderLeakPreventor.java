/*
 * Exposes the classloader-leak-prevention preventor under this package. It passes the box and gear
 * class loaders, the logger and the initiator and clean-up lists unchanged to the superclass,
 * which runs the initiators when a gear is initialised and the clean-ups when it is destroyed.
 */
package cn.talreren.classloader.leak.prevention;

import java.util.Collection;

import se.jiderhamn.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import se.jiderhamn.classloader.leak.prevention.Logger;
import se.jiderhamn.classloader.leak.prevention.PreClassLoaderInitiator;

/**
 * gear 类加载器的泄漏防护：runPreClassLoaderInitiators 在 gear 初始化时、runCleanUps 在 gear 销毁时调用。<br>
 */
public class ClassLoaderLeakPreventor extends se.jiderhamn.classloader.leak.prevention.ClassLoaderLeakPreventor {

	public ClassLoaderLeakPreventor(ClassLoader boxClassLoader, ClassLoader gearClassLoader, Logger logger,
			Collection<PreClassLoaderInitiator> preClassLoaderInitiators, Collection<ClassLoaderPreMortemCleanUp> cleanUps) {
		super(boxClassLoader, gearClassLoader, logger, preClassLoaderInitiators, cleanUps);
	}
}
