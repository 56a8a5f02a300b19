package com.zenvivel.reflect;

import java.lang.reflect.Method;

public class ReflectUtils {
	private static final String TAG = ReflectUtils.class.getSimpleName();

	/**
	 * Looks the method up with getMethod first, then walks the declared
	 * methods up the class hierarchy. Throws NoSuchMethodException if no
	 * class in the hierarchy declares it.
	 * 
	 * @param clazz
	 *            class to look for method declaration in
	 * @param methodName
	 *            name of method to invoke
	 * @param parameterTypes
	 *            varargs for parameter types used for method lookup
	 * @return the method
	 * @throws NoSuchMethodException
	 */
	private static Method findMethodInHierarchy(Class<?> clazz,
			String methodName, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		Method method = null;
		try {
			method = clazz.getMethod(methodName, parameterTypes);
			if (method != null) {
				return method;
			}
		} catch (Exception e) {
		}
		while (true) {
			if (clazz == null) {
				throw new NoSuchMethodException();
			}
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
				method.setAccessible(true);
				break;
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}
		return method;
	}

	/**
	 * Returns null instead of throwing when the method is not found anywhere in the hierarchy.
	 */
	public static Method findMethod(Class<?> clazz, String methodName,
			Class<?>... parameterTypes) {
		Method method = null;
		try {
			method = findMethodInHierarchy(clazz, methodName, parameterTypes);
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}
		return method;
	}

	/**
	 * Returns null when the class cannot be loaded; the stack trace is printed, not rethrown.
	 */
	public static Class<?> loadClass(ClassLoader loader, String name) {
		Class<?> cls = null;
		try {
			cls = loader.loadClass(name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return cls;
	}
}
