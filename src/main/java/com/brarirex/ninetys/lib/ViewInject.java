package com.brarirex.ninetys.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 被@ViewInject注解的属性会自动初始化（使用SDK里的findViewById方法）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ViewInject {
	/**
	 * view的资源id
	 */
	int value() default 0;
}
