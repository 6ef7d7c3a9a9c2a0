/*
 * Static helpers that read a component attribute by name and return it only when it has the
 * expected type. A missing value, or one of another type, yields null instead of a cast failure.
 */
package org.syvelix.security.ui;

import javax.faces.component.UIComponent;

final class FacesUtils {

	public static final String NO_PROPERTY = null;

	private FacesUtils() {
	}

	public static Integer getIntegerAtttribute(UIComponent uiComponent, String attributeName) {
		Integer result = null;
		Object object = uiComponent.getAttributes().get(attributeName);
		if (object instanceof Integer) {
			result = (Integer) object;
		}
		return result;
	}

	public static String getStringAttribute(UIComponent uiComponent, String attributeName) {
		String result = null;
		Object object = uiComponent.getAttributes().get(attributeName);
		if (object instanceof String) {
			result = (String) object;
		}
		return result;
	}

}
