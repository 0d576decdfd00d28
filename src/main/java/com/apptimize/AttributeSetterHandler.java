/*
 * A method-call hook that stores the intercepted call's first argument as a user attribute, under
 * the namespace and attribute name fixed at construction.
 */
package com.apptimize;

import java.lang.reflect.Method;

class AttributeSetterHandler extends MethodCallHook {

	final UserAttributeStore attributeStore;

	final LogCategory namespace;
	final String attribute;

	AttributeSetterHandler(UserAttributeStore attributeStore, LogCategory namespace, String attribute) {
		this.attributeStore = attributeStore;

		this.namespace = namespace;
		this.attribute = attribute;
	}

	// Forwards the first argument as the attribute's value
	@Override
	public void invoke(Method method, Object target, Object[] args) {
		// The call needs at least one argument. A null or empty args array throws before anything
		// is stored.
		attributeStore.delegate.setAttribute(namespace, attribute, args[0]);
	}
}
