/*
 * Spring bean post-processor that registers every bean implementing VCustomValidator with
 * VCustomValidatorCenter, so that VCustom fields can find their validator by name.
 */
package cn.talreren.service.validation;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Resolve {@link VCustomValidator} bean
 * 
 *
 */
public class VCustomValidatorResolver implements BeanPostProcessor {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.beans.factory.config.BeanPostProcessor#postProcessBeforeInitialization
	 * (java.lang.Object, java.lang.String)
	 */
	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		// Registration uses the name the bean reports before its init callbacks run; a later bean
		// reporting the same name replaces the earlier one in the center's map.
		if (bean instanceof VCustomValidator) {
			String name = ((VCustomValidator) bean).getName();
			VCustomValidatorCenter.registVCustomValidator(name, (VCustomValidator) bean);
		}
		return bean;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.beans.factory.config.BeanPostProcessor#postProcessAfterInitialization
	 * (java.lang.Object, java.lang.String)
	 */
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

}
